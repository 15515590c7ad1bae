/*
 * Wraps a native config handle, created in the constructor and released through the free hook, and
 * exposes fluent setters that return this so calls can be chained before a SlabSession is built
 * from it. String arguments are encoded with Text.encode, and the license and unlock calls turn
 * any native status other than 1 into a SlabException.
 */
package dev.slab;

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

    public boolean probe(int backend) {
        // Only a native result of exactly 1 counts as available; 0 or any other value yields
        // false.
        return Native.probeBackend(h(), backend) == 1;
    }

    /** Sets the runtime license; throws with the native license error when it is rejected. */
    public SlabConfig setRuntimeLicense(String licenseJson) throws SlabException {
        // The JSON is trimmed before encoding, so surrounding whitespace never reaches native
        // code; a null argument throws NullPointerException from trim.
        if (Native.configSetRuntimeLicense(h(), Text.encode(licenseJson.trim())) != 1) {
            // Code 16 is the same one SlabSession.error treats as a license failure, pairing it
            // with the native license error code.
            throw new SlabException(16, licenseErrorMessage(), Native.configLicenseError(h()));
        }
        return this;
    }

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
