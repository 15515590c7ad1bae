/*
 * Wraps a native config handle in fluent setters that each forward one value and return this for
 * chaining, together with license installation and read-only license getters. Every call goes
 * through h(), so using a config after close throws IllegalStateException.
 *
 * Wraps a native config handle, created in the constructor and released through the free hook, and
 * exposes fluent setters that return this so calls can be chained before a SlabSession is built
 * from it. String arguments are encoded with Text.encode, and the license and unlock calls turn
 * any native status other than 1 into a SlabException.
 */
package dev.slab;

/** Session configuration: model store paths, backend policy and runtime license. */
public final class SlabConfig extends NativeObject {
    public SlabConfig() {
        super(Native.configNew());
    }

    @Override
    void free(long handle) {
        Native.configFree(handle);
    }

    public SlabConfig setModelsDir(String path) {
        Native.configSetModelsDir(h(), Text.encode(path));
        return this;
    }

    public SlabConfig setCacheDir(String path) {
        Native.configSetCacheDir(h(), Text.encode(path));
        return this;
    }

    public SlabConfig setSkelDir(String path) {
        Native.configSetSkelDir(h(), Text.encode(path));
        return this;
    }

    public SlabConfig setBackend(int backend) {
        Native.configSetBackend(h(), backend);
        return this;
    }

    public SlabConfig setThreads(int threads) {
        Native.configSetThreads(h(), threads);
        return this;
    }

    public SlabConfig setVerifyWeights(boolean verify) {
        Native.configSetVerifyWeights(h(), verify ? 1 : 0);
        return this;
    }

    /** Whether a backend works on this device (e.g. BACKEND_NPU). */
    public boolean probe(int backend) {
        // Only a native result of exactly 1 means supported; 0 or any other value yields false.
        return Native.probeBackend(h(), backend) == 1;
    }

    /** Installs a runtime license; throws with the native reason code if it is rejected. */
    public SlabConfig setRuntimeLicense(String license) throws SlabException {
        // The license text is trimmed before encoding, so surrounding whitespace such as a
        // trailing newline is not sent; a null license throws NullPointerException here.
        if (Native.configSetRuntimeLicense(h(), Text.encode(license.trim())) != 1) {
            // The message and reason are read right after the failed call, from the same handle.
            throw new SlabException(SlabException.RUNTIME_LICENSE, licenseErrorMessage(), Native.configLicenseError(h()));
        }
        return this;
    }

    /**
     * Unlike the setters, returns nothing and so cannot be chained.
     */
    public void clearRuntimeLicense() {
        Native.configClearRuntimeLicense(h());
    }

    public int licenseStatus() {
        return Native.configLicenseStatus(h());
    }

    public String licenseErrorMessage() {
        return Text.decode(Native.configLicenseErrorMessage(h()));
    }

    public long licenseExpiresAt() {
        return Native.configLicenseExpiresAt(h());
    }

    public String licenseIntegratorId() {
        return Text.decode(Native.configLicenseIntegratorId(h()));
    }

    public String licenseClientId() {
        return Text.decode(Native.configLicenseClientId(h()));
    }

    public long licenseSecondsLeft() {
        return Native.configLicenseSecondsLeft(h());
    }

    public long licenseNotBefore() {
        return Native.configLicenseNotBefore(h());
    }

    public long licenseIssuedAt() {
        return Native.configLicenseIssuedAt(h());
    }

    public int licenseKind() {
        return Native.configLicenseKind(h());
    }

    /** Bitmask of runtime capabilities the license grants. */
    public long licenseFeatures() {
        return Native.configLicenseFeatures(h());
    }

    public String licenseId() {
        return Text.decode(Native.configLicenseId(h()));
    }

    /** Sets the 32-byte unlock key for protected models. */
    public void setUnlockKey(byte[] keyBytes, long tokenVersion) throws SlabException {
        // A key of any length other than 32 is rejected before the native call because ||
        // short-circuits; for example a 16-byte key throws without configSetUnlockKey being
        // called.
        if (keyBytes.length != 32 || Native.configSetUnlockKey(h(), keyBytes, tokenVersion) != 1) {
            throw new SlabException(15, "unlock key rejected");
        }
    }

    /** As {@link #setUnlockKey} but for a hex-encoded key. */
    public void setUnlockKeyHex(String keyHex, long tokenVersion) throws SlabException {
        if (Native.configSetUnlockKeyHex(h(), Text.encode(keyHex), tokenVersion) != 1) {
            throw new SlabException(15, "unlock key rejected");
        }
    }

    public void setModelLicenseToken(String licenseJson) throws SlabException {
        if (Native.configSetLicenseToken(h(), Text.encode(licenseJson.trim())) != 1) {
            throw new SlabException(15, "model license token rejected");
        }
    }

    public void clearUnlockKey() {
        Native.configClearUnlockKey(h());
    }
}
