/*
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

public final class SlabSession extends NativeObject {
    public interface TokenListener {
        void onText(String text);
    }

    /**
     * Describes one model input or output; the shape array is stored as given, one entry per axis.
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

    public SlabSession(SlabConfig config) {
        super(Native.sessionNew(config.h()));
    }

    /**
     * If opening fails, the half-built session is closed before rethrowing, so the caller never
     * receives a handle it would have to free.
     */
    public SlabSession(SlabConfig config, String source) throws SlabException {
        this(config);
        try {
            open(source);
        } catch (SlabException failure) {
            close();
            throw failure;
        }
    }

    @Override
    void free(long handle) {
        Native.sessionFree(handle);
    }

    private void check(int status) throws SlabException {
        if (status != 1) throw error();
    }

    SlabException error() {
        // Reads the code and message the native session recorded for its most recent failure.
        int code = Native.sessionErrorCode(h());
        String message = Text.decode(Native.sessionErrorMessage(h()));
        // License failures carry an extra native license error code.
        int licenseCode = code == 16 ? Native.sessionLicenseError(h()) : 0;
        return new SlabException(code, message, licenseCode);
    }

    public SlabSession setBackend(int backend) {
        Native.sessionSetBackend(h(), backend);
        return this;
    }

    public SlabSession setWarmup(boolean warmup) {
        Native.sessionSetWarmup(h(), warmup ? 1 : 0);
        return this;
    }

    public SlabSession setBatchSize(int batchSize) {
        Native.sessionSetBatchSize(h(), batchSize);
        return this;
    }

    public SlabSession setContextLength(int contextLength) {
        Native.sessionSetContextLength(h(), contextLength);
        return this;
    }

    public SlabSession setActivationFp16(boolean enabled) {
        Native.sessionSetActivationFp16(h(), enabled ? 1 : 0);
        return this;
    }

    public SlabSession setResize(int mode) {
        Native.sessionSetResizeMode(h(), mode);
        return this;
    }

    public SlabSession setResize(int mode, int fill) {
        Native.sessionSetResizeMode(h(), mode);
        Native.sessionSetLetterboxPad(h(), fill);
        return this;
    }

    public SlabSession setColorBgr(boolean bgr) {
        Native.sessionSetColorBgr(h(), bgr ? 1 : 0);
        return this;
    }

    public SlabSession setNormalization(float scale, float[] mean, float[] std) {
        // Only the first three entries of mean and std are read; shorter arrays throw
        // ArrayIndexOutOfBoundsException and extra entries are ignored.
        Native.sessionSetNormalization(h(), scale, mean[0], mean[1], mean[2], std[0], std[1], std[2]);
        return this;
    }

    public void inspect(String source) throws SlabException {
        check(Native.sessionInspect(h(), Text.encode(source)));
    }

    /** Null when the backend is usable, else the reason. */
    public String backendProblem(int kind) {
        // The reason comes from the session's general error message, not the license message.
        if (Native.sessionCheckBackend(h(), kind) == 1) return null;
        return Text.decode(Native.sessionErrorMessage(h()));
    }

    public long estimatedMemoryBytes() {
        return Native.sessionEstimatedMemory(h());
    }

    public void open(String source) throws SlabException {
        check(Native.sessionOpen(h(), Text.encode(source)));
    }

    public void unload() throws SlabException {
        check(Native.sessionUnload(h()));
    }

    public void reload() throws SlabException {
        check(Native.sessionReload(h()));
    }

    public int activeBackend() {
        return Native.sessionActiveBackend(h());
    }

    public boolean isProtected() {
        return Native.sessionIsProtected(h()) == 1;
    }

    public boolean isGenerative() {
        return Native.sessionIsGenerative(h()) == 1;
    }

    public SlabOutput run(SlabInput input, SlabOutput output) throws SlabException {
        check(Native.sessionRun(h(), input.h(), output.h()));
        return output;
    }

    public SlabOutput run(SlabInput input) throws SlabException {
        // On success the new output is handed to the caller to close; on failure it is closed here
        // so the native output does not outlive the exception.
        SlabOutput output = new SlabOutput();
        try {
            return run(input, output);
        } catch (SlabException failure) {
            output.close();
            throw failure;
        }
    }

    public void start(SlabInput input, SlabOutput output) throws SlabException {
        check(Native.sessionStart(h(), input.h(), output.h()));
    }

    /** True while a token was produced, false when generation is finished; throws on error. */
    public boolean nextToken(SlabOutput output) throws SlabException {
        // A negative status is an error; 1 means a token was produced, and any other non-negative
        // value means generation has finished, so 0 returns false.
        int status = Native.sessionNext(h(), output.h());
        if (status < 0) throw error();
        return status == 1;
    }

    public void generate(SlabInput input, SlabOutput output, TokenListener listener)
            throws SlabException {
        // start must succeed before the loop; then each token's text goes to the listener right
        // after nextToken, and an exception from the listener or from native code ends generation
        // with no further calls.
        start(input, output);
        while (nextToken(output)) listener.onText(output.text());
    }

    public void cancel() {
        Native.sessionCancel(h());
    }

    public void reset() throws SlabException {
        check(Native.sessionReset(h()));
    }

    public List<TensorInfo> inputs() {
        List<TensorInfo> inputs = new ArrayList<TensorInfo>();
        // The count is fetched again on every iteration; for each tensor the rank sizes the shape
        // array and one dimension is read per axis, so rank 4 means four sessionInputDim calls.
        for (int i = 0; i < Native.sessionInputCount(h()); i++) {
            long[] shape = new long[Native.sessionInputRank(h(), i)];
            for (int d = 0; d < shape.length; d++) shape[d] = Native.sessionInputDim(h(), i, d);
            inputs.add(new TensorInfo(Text.decode(Native.sessionInputName(h(), i)),
                    Native.sessionInputDtype(h(), i), shape));
        }
        return inputs;
    }

    public List<TensorInfo> outputs() {
        List<TensorInfo> outputs = new ArrayList<TensorInfo>();
        for (int i = 0; i < Native.sessionOutputCount(h()); i++) {
            long[] shape = new long[Native.sessionOutputRank(h(), i)];
            for (int d = 0; d < shape.length; d++) shape[d] = Native.sessionOutputDim(h(), i, d);
            outputs.add(new TensorInfo(Text.decode(Native.sessionOutputName(h(), i)),
                    Native.sessionOutputDtype(h(), i), shape));
        }
        return outputs;
    }

    public List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < Native.sessionLabelCount(h()); i++) {
            labels.add(Text.decode(Native.sessionLabel(h(), i)));
        }
        return labels;
    }

    /** Embedded metadata value for the key, or null when absent. */
    public String meta(String key) {
        // The key is encoded once and reused for both the presence test and the lookup.
        byte[] encoded = Text.encode(key);
        return Native.sessionHasMeta(h(), encoded) == 1
                ? Text.decode(Native.sessionMetaStr(h(), encoded))
                : null;
    }

    /** Installs this session's runtime license; throws with the native license error when rejected. */
    public void setRuntimeLicense(String licenseJson) throws SlabException {
        // Trims the JSON like SlabConfig.setRuntimeLicense, but reads the message and license code
        // from the session rather than from a config.
        if (Native.sessionSetRuntimeLicense(h(), Text.encode(licenseJson.trim())) != 1) {
            throw new SlabException(16,
                    Text.decode(Native.sessionLicenseErrorMessage(h())),
                    Native.sessionLicenseError(h()));
        }
    }

    public int licenseStatus() {
        return Native.sessionLicenseStatus(h());
    }
}
