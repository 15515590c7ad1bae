/*
 * Owns a native session that loads one model file and runs inputs into outputs. Configuration
 * setters forward directly and chain. open() loads the model; after that, run(), or start()
 * followed by repeated nextToken() calls, fills a SlabOutput. Every native call that returns a
 * status goes through check(), which turns any status other than 1 into an exception built from
 * the session's current error code and message. Metadata, label and license getters read straight
 * from the native session.
 *
 * Wraps a native session handle made from a SlabConfig: a model is opened by source, then either
 * run once per SlabInput into a SlabOutput or driven token by token with start and nextToken.
 * Every call that returns a native status goes through check, which turns any value other than 1
 * into a SlabException built from the session's last error code and message. Setters return this
 * for chaining, and inputs, outputs and labels read the model's description from native code
 * afresh on each call.
 */
package dev.slab;

import java.util.ArrayList;
import java.util.List;

/** Loads one model and runs inference on it. */
public final class SlabSession extends NativeObject {

    /**
     * Describes one model input or output; its shape is copied dimension by dimension from native
     * code.
     */
    public static final class TensorInfo {
        public final String name;
        public final int dtype;
        public final long[] shape;

        TensorInfo(String name, int dtype, long[] shape) {
            this.name = name;
            this.dtype = dtype;
            this.shape = shape;
        }
    }

    /**
     * Receives each generated segment from generate(), called synchronously inside its loop.
     */
    public interface TokenListener {
        void onText(String segment);
    }

    public SlabSession(SlabConfig config) {
        super(Native.sessionNew(config.h()));
    }

    public SlabSession(SlabConfig config, String slabPath) throws SlabException {
        // If opening fails, the session is closed before the error is rethrown, so the native
        // session is not left behind for a caller who never got the object.
        this(config);
        try {
            open(slabPath);
        } catch (SlabException e) {
            close();
            throw e;
        }
    }

    @Override void free(long handle) { Native.sessionFree(handle); }

    private void check(int status) throws SlabException {
        if (status != 1) throw error();
    }

    SlabException error() {
        // The code and message are read from the state that the last failing call left on the
        // session, so error() belongs right after that call.
        int code = Native.sessionErrorCode(h());
        String message = Text.decode(Native.sessionErrorMessage(h()));
        // Code 16 carries a license detail code.
        int detail = code == 16
                ? Native.sessionLicenseError(h()) : 0;
        return new SlabException(code, message, detail);
    }

    // ---------- shaping ----------

    public SlabSession setBackend(int policy) {
        Native.sessionSetBackend(h(), policy);
        return this;
    }

    public SlabSession setWarmup(boolean enabled) {
        Native.sessionSetWarmup(h(), enabled ? 1 : 0);
        return this;
    }

    public SlabSession setBatchSize(int size) {
        Native.sessionSetBatchSize(h(), size);
        return this;
    }

    public SlabSession setContextLength(int tokens) {
        Native.sessionSetContextLength(h(), tokens);
        return this;
    }

    public SlabSession setActivationFp16(boolean enabled) {
        Native.sessionSetActivationFp16(h(), enabled ? 1 : 0);
        return this;
    }

    /** Sets the resize mode. */
    public SlabSession setResize(int mode) {
        Native.sessionSetResizeMode(h(), mode);
        return this;
    }

    /** Resize mode plus the letterbox pad value. */
    public SlabSession setResize(int mode, int pad) {
        Native.sessionSetResizeMode(h(), mode);
        // The mode is sent before the pad value; the one-argument overload sends no pad value at
        // all.
        Native.sessionSetLetterboxPad(h(), pad);
        return this;
    }

    public SlabSession setColorBgr(boolean bgr) {
        Native.sessionSetColorBgr(h(), bgr ? 1 : 0);
        return this;
    }

    public SlabSession setNormalization(float scale, float[] mean, float[] std) {
        // Only the first three entries of mean and std are sent; shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        Native.sessionSetNormalization(h(), scale,
                mean[0], mean[1], mean[2], std[0], std[1], std[2]);
        return this;
    }

    /** Checks the model at the path; throws when it is rejected. */
    public void inspect(String slabPath) throws SlabException {
        check(Native.sessionInspect(h(), Text.encode(slabPath)));
    }

    /** Null when the backend can run here, otherwise the reason it cannot. */
    public String backendProblem(int policy) {
        // Status 1 means the backend is usable; otherwise the session's error message is decoded
        // as the reason.
        return Native.sessionCheckBackend(h(), policy) == 1
                ? null : Text.decode(Native.sessionErrorMessage(h()));
    }

    public long estimatedMemoryBytes() {
        return Native.sessionEstimatedMemory(h());
    }

    public void open(String slabPath) throws SlabException {
        check(Native.sessionOpen(h(), Text.encode(slabPath)));
    }

    public void unload() throws SlabException { check(Native.sessionUnload(h())); }

    public void reload() throws SlabException { check(Native.sessionReload(h())); }

    public int activeBackend() { return Native.sessionActiveBackend(h()); }

    public boolean isProtected() { return Native.sessionIsProtected(h()) == 1; }

    public boolean isGenerative() { return Native.sessionIsGenerative(h()) == 1; }

    public SlabOutput run(SlabInput input, SlabOutput output) throws SlabException {
        // The same output object is filled in place and returned so the call can be chained.
        check(Native.sessionRun(h(), input.h(), output.h()));
        return output;
    }

    /** Run with a fresh output. close() it when finished. */
    public SlabOutput run(SlabInput input) throws SlabException {
        SlabOutput output = new SlabOutput();
        try {
            return run(input, output);
        } catch (SlabException e) {
            // The fresh output is closed here only on failure; on success the caller owns it and
            // must close it.
            output.close();
            throw e;
        }
    }

    // ---------- token streaming ----------

    public void start(SlabInput input, SlabOutput output) throws SlabException {
        check(Native.sessionStart(h(), input.h(), output.h()));
    }

    /** Generate one segment. True while more segments may follow. */
    public boolean nextToken(SlabOutput output) throws SlabException {
        // A negative value is a failure, 1 means another segment is ready, and any other value
        // ends the stream.
        int rc = Native.sessionNext(h(), output.h());
        if (rc < 0) throw error();
        return rc == 1;
    }

    /** Convenience: stream every segment into the listener. */
    public void generate(SlabInput input, SlabOutput output, TokenListener listener)
            throws SlabException {
        // start must succeed before the loop; then each token's text goes to the listener right
        // after nextToken, and an exception from the listener or from native code ends generation
        // with no further calls.
        start(input, output);
        while (nextToken(output)) listener.onText(output.text());
    }

    public void cancel() { Native.sessionCancel(h()); }

    public void reset() throws SlabException { check(Native.sessionReset(h())); }

    // ---------- metadata ----------

    public List<TensorInfo> inputs() {
        List<TensorInfo> result = new ArrayList<>();
        // The count is queried again on every pass, one native call per iteration; outputs() and
        // labels() loop the same way.
        for (int i = 0; i < Native.sessionInputCount(h()); i++) {
            long[] shape = new long[Native.sessionInputRank(h(), i)];
            for (int d = 0; d < shape.length; d++) {
                shape[d] = Native.sessionInputDim(h(), i, d);
            }
            result.add(new TensorInfo(Text.decode(Native.sessionInputName(h(), i)),
                    Native.sessionInputDtype(h(), i), shape));
        }
        return result;
    }

    public List<TensorInfo> outputs() {
        List<TensorInfo> result = new ArrayList<>();
        for (int i = 0; i < Native.sessionOutputCount(h()); i++) {
            long[] shape = new long[Native.sessionOutputRank(h(), i)];
            for (int d = 0; d < shape.length; d++) {
                shape[d] = Native.sessionOutputDim(h(), i, d);
            }
            result.add(new TensorInfo(Text.decode(Native.sessionOutputName(h(), i)),
                    Native.sessionOutputDtype(h(), i), shape));
        }
        return result;
    }

    public List<String> labels() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < Native.sessionLabelCount(h()); i++) {
            result.add(Text.decode(Native.sessionLabel(h(), i)));
        }
        return result;
    }

    /** The metadata value for the key, or null when it is absent. */
    public String meta(String key) {
        byte[] k = Text.encode(key);
        // Presence is checked first so that an absent key gives null instead of a decoded value.
        return Native.sessionHasMeta(h(), k) == 1
                ? Text.decode(Native.sessionMetaStr(h(), k)) : null;
    }

    // ---------- runtime license ----------

    /**
     * Attach the runtime license text; surrounding whitespace is trimmed.
     */
    public void setRuntimeLicense(String text) throws SlabException {
        // The trimmed text is sent; on rejection the exception carries code 16, the license
        // message and the license detail code, the same fields that error() gathers for code 16.
        if (Native.sessionSetRuntimeLicense(h(), Text.encode(text.trim())) != 1)
            throw new SlabException(16,
                    Text.decode(Native.sessionLicenseErrorMessage(h())),
                    Native.sessionLicenseError(h()));
    }

    public int licenseStatus() { return Native.sessionLicenseStatus(h()); }

    public long licenseExpiresAt() { return Native.sessionLicenseExpiresAt(h()); }

    public long licenseSecondsLeft() { return Native.sessionLicenseSecondsLeft(h()); }

    public long licenseNotBefore() { return Native.sessionLicenseNotBefore(h()); }

    public long licenseIssuedAt() { return Native.sessionLicenseIssuedAt(h()); }

    public int licenseKind() { return Native.sessionLicenseKind(h()); }

    public long licenseFeatures() { return Native.sessionLicenseFeatures(h()); }

    public String licenseId() { return Text.decode(Native.sessionLicenseId(h())); }
}
