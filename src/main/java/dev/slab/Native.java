/*
 * Declares the Java side of the slab JNI boundary as static native methods, grouped by the object
 * they act on: config, frame, session, input and output. Native objects are addressed by long
 * handles. Each handle comes from the matching New call and goes back to the matching Free call,
 * and the shown wrappers hold it in a NativeObject subclass and pass it through h(). Text crosses
 * the boundary as byte arrays that the wrappers produce with Text.encode and read with
 * Text.decode. Most operations report only success or failure as an int, and the wrappers then
 * fetch the detailed code and message through separate error getters on the same handle.
 *
 * Declares the JNI entry points of the native "slab" library, which is loaded when the class is
 * first initialized. Every native object is addressed by a long handle: the config, frame,
 * session, input and output families each have a New call that returns one and a Free call that
 * releases it. The wrappers pass handles between families, as when sessionNew takes a config or
 * sessionRun takes an input and an output. Strings cross the boundary as byte arrays, and most
 * calls that can fail return an int status that the wrappers compare with 1.
 */
package dev.slab;

import java.nio.ByteBuffer;

/** JNI bindings to the slab native library. */
final class Native {
    static {
        // Runs on first class initialization, which is the first call to any method here. If the
        // library cannot be loaded, the UnsatisfiedLinkError propagates from that call, and every
        // later use of Native fails with NoClassDefFoundError.
        System.loadLibrary("slab");
    }

    /**
     * Holds only static bindings, so no instance is ever created.
     */
    private Native() {
    }

    /**
     * Slab.version turns this array into a String through Text.decode.
     */
    static native byte[] version();

    /**
     * Slab.bind passes the application context here and treats any nonzero result as a refusal.
     * The parameter is typed as Object, so this declaration compiles without any platform-specific
     * class on the Java side.
     */
    static native int bindAndroid(Object context);

    /**
     * Takes a config handle and one of the Slab.BACKEND_* values; SlabConfig.probe counts only a
     * result of exactly 1 as usable, so every other value means no.
     */
    static native int probeBackend(long config, int backend);

    /**
     * Returns a new config handle; the NativeObject constructor treats 0 as a failed allocation
     * and throws OutOfMemoryError.
     */
    static native long configNew();

    /**
     * Reached only from SlabConfig.free, which NativeObject.close calls at most once per handle.
     */
    static native void configFree(long config);

    /**
     * Like the other path setters, receives a path already encoded by Text.encode in SlabConfig.
     */
    static native void configSetModelsDir(long config, byte[] path);

    static native void configSetCacheDir(long config, byte[] path);

    static native void configSetSkelDir(long config, byte[] path);

    static native void configSetBackend(long config, int backend);

    static native void configSetThreads(long config, int threads);

    /**
     * SlabConfig maps its boolean to 1 or 0 before calling.
     */
    static native void configSetVerifyWeights(long config, int verify);

    /**
     * Returns 1 when the license is accepted; on any other value, SlabConfig reads
     * configLicenseError and configLicenseErrorMessage from the same handle to build its
     * exception.
     */
    static native int configSetRuntimeLicense(long config, byte[] license);

    static native void configClearRuntimeLicense(long config);

    static native int configLicenseStatus(long config);

    static native int configLicenseError(long config);

    static native byte[] configLicenseErrorMessage(long config);

    static native long configLicenseExpiresAt(long config);

    static native byte[] configLicenseIntegratorId(long config);

    static native byte[] configLicenseClientId(long config);

    static native long configLicenseSecondsLeft(long config);

    static native long configLicenseNotBefore(long config);

    static native long configLicenseIssuedAt(long config);

    static native int configLicenseKind(long config);

    /**
     * SlabConfig exposes this long as a feature bitmask.
     */
    static native long configLicenseFeatures(long config);

    static native byte[] configLicenseId(long config);

    /**
     * SlabConfig only reaches this call with a 32-byte key, because its length test short-circuits
     * first; the hex variant below gets no such Java-side length check.
     */
    static native int configSetUnlockKey(long cfg, byte[] key, long tokenVersion);

    static native int configSetUnlockKeyHex(long cfg, byte[] keyHex, long tokenVersion);

    static native int configSetLicenseToken(long cfg, byte[] token);

    static native void configClearUnlockKey(long cfg);

    /**
     * Frame handles start empty; every SlabFrame factory allocates one here first and then fills
     * it with one of the load or set calls below.
     */
    static native long frameNew();

    static native void frameFree(long frame);

    /**
     * Like the other frame fillers, returns 1 on success; SlabFrame.check then reads
     * frameErrorCode and frameErrorMessage from this same handle before freeing it.
     */
    static native int frameLoadFile(long frame, byte[] path);

    static native int frameLoadEncoded(long frame, byte[] data);

    /**
     * Takes stride before format, while SlabFrame.fromPixels takes format before stride and swaps
     * them when calling here.
     */
    static native int frameSetPixels(long frame, byte[] pixels, int width, int height, int stride, int format,
            int rotation);

    /**
     * The capacity argument is the buffer's capacity, read on the Java side by
     * SlabFrame.fromBuffer after it has rejected non-direct buffers.
     */
    static native int frameSetPixelsBuffer(long frame, ByteBuffer direct, int capacity, int width, int height,
            int stride, int format, int rotation);

    /**
     * Each plane is followed by its capacity as its limit; orientation here is the code 1, 3, 6 or
     * 8 that SlabFrame.fromYuv derives from degrees, not a degree value.
     */
    static native int frameSetYuv(long frame, ByteBuffer y, int yLimit, int rowStrideY, ByteBuffer u, int uLimit,
            ByteBuffer v, int vLimit, int rowStrideUV, int pixelStrideUV, int width, int height, int colorSpace,
            int orientation);

    /**
     * Writes into a target handle that is already allocated; SlabFrame.crop then keeps a Java
     * reference from the target to the source.
     */
    static native int frameCropInto(long source, long target, int x, int y, int width, int height);

    static native int frameWidth(long frame);

    static native int frameHeight(long frame);

    static native int frameFormat(long frame);

    static native int frameStride(long frame);

    static native byte[] framePixels(long frame);

    /**
     * Reads the first two frame handles and writes the combination into the third, preallocated
     * output handle.
     */
    static native int frameWithAlpha(long frame, long alpha, long output);

    static native int frameErrorCode(long frame);

    static native byte[] frameErrorMessage(long frame);

    /**
     * Takes a config handle; session, input and output handles follow the same New and Free
     * pairing as configs and frames.
     * Creates a session from a config handle; SlabSession passes the handle of its SlabConfig
     * here.
     */
    static native long sessionNew(long config);

    static native void sessionFree(long session);

    static native void sessionSetBackend(long session, int backend);

    static native void sessionSetWarmup(long session, int warmup);

    static native void sessionSetBatchSize(long session, int batchSize);

    static native void sessionSetContextLength(long session, int contextLength);

    static native void sessionSetActivationFp16(long session, int enabled);

    static native void sessionSetResizeMode(long session, int mode);

    static native void sessionSetLetterboxPad(long session, int pad);

    static native void sessionSetColorBgr(long session, int bgr);

    /**
     * One scale, three per-channel mean values and three per-channel std values, set together in a
     * single call.
     */
    static native void sessionSetNormalization(long session, float scale, float mean0, float mean1,
                                               float mean2, float std0, float std1, float std2);

    static native int sessionInspect(long session, byte[] modelPath);

    static native int sessionCheckBackend(long session, int backend);

    static native long sessionEstimatedMemory(long session);

    static native int sessionOpen(long session, byte[] modelPath);

    static native int sessionUnload(long session);

    static native int sessionReload(long session);

    static native int sessionReset(long session);

    static native void sessionCancel(long session);

    static native int sessionRun(long session, long input, long output);

    /**
     * Streaming counterpart of sessionRun: sessionStart begins generation and each sessionNext
     * writes the next step into the output, returning a negative value on error, 1 when a token
     * was produced and anything else once generation has finished.
     */
    static native int sessionStart(long session, long input, long output);

    static native int sessionNext(long session, long output);

    static native int sessionActiveBackend(long session);

    static native int sessionIsProtected(long session);

    static native int sessionIsGenerative(long session);

    /**
     * Tensor descriptions are read by index: a count, then per tensor a name, dtype and rank, then
     * one dimension for each axis below that rank.
     */
    static native int sessionInputCount(long session);

    static native byte[] sessionInputName(long session, int index);

    static native int sessionInputDtype(long session, int index);

    static native int sessionInputRank(long session, int index);

    /**
     * Dimensions are addressed by tensor index and axis and returned as long, so a large extent is
     * not narrowed at this boundary.
     */
    static native long sessionInputDim(long session, int index, int axis);

    static native int sessionOutputCount(long session);

    static native byte[] sessionOutputName(long session, int index);

    static native int sessionOutputDtype(long session, int index);

    static native int sessionOutputRank(long session, int index);

    static native long sessionOutputDim(long session, int index, int axis);

    static native int sessionLabelCount(long session);

    static native byte[] sessionLabel(long session, int index);

    static native int sessionHasMeta(long session, byte[] key);

    static native byte[] sessionMetaStr(long session, byte[] key);

    /**
     * Last error of the session, read by SlabSession after any failed status; sessionLicenseError
     * is read in addition only when this code is 16.
     */
    static native int sessionErrorCode(long session);

    static native byte[] sessionErrorMessage(long session);

    /**
     * The session license group mirrors the configLicense group but is keyed by a session handle.
     */
    static native int sessionSetRuntimeLicense(long session, byte[] license);

    static native int sessionLicenseError(long session);

    static native int sessionLicenseStatus(long session);

    static native byte[] sessionLicenseErrorMessage(long session);

    static native long sessionLicenseExpiresAt(long session);

    static native long sessionLicenseSecondsLeft(long session);

    static native long sessionLicenseNotBefore(long session);

    static native long sessionLicenseIssuedAt(long session);

    static native int sessionLicenseKind(long session);

    static native long sessionLicenseFeatures(long session);

    static native byte[] sessionLicenseId(long session);

    static native long inputNew();

    static native void inputFree(long input);

    static native void inputClear(long input);

    static native void inputSetFrame(long input, long frame);

    /**
     * Four corners as x,y float pairs in the order top-left, top-right, bottom-right, bottom-left,
     * after a point count.
     */
    static native int inputSetQuad(long input, int count, float tlX, float tlY, float trX, float trY, float brX,
            float brY, float blX, float blY);

    /**
     * Takes a count plus exactly five x,y pairs, so one call can carry at most five points.
     */
    static native int inputSetLandmarks(long input, int count, float p0x, float p0y, float p1x, float p1y, float p2x,
            float p2y, float p3x, float p3y, float p4x, float p4y);

    static native void inputSetNamedFrame(long input, byte[] name, long frame);

    static native int inputAddBatchFrame(long input, long frame);

    /**
     * The data travels as a byte array next to its dtype, with its element count passed separately.
     */
    static native int inputSetTensor(long input, int index, byte[] name, int dtype, byte[] data, int count);

    static native void inputSetPrompt(long input, byte[] prompt);

    static native int inputSetText(long input, byte[] text);

    static native void inputAddMessage(long input, byte[] role, byte[] text, long frame);

    static native void inputAddStop(long input, byte[] sequence);

    static native void inputSetJsonSchema(long input, byte[] schema);

    static native void inputSetImageTiled(long input, int enabled, int tileSize);

    static native void inputSetMaxTokens(long input, int maxTokens);

    static native void inputSetTemperature(long input, float value);

    static native void inputSetTopP(long input, float value);

    static native void inputSetTopK(long input, int value);

    static native void inputSetMinP(long input, float value);

    static native void inputSetRepeatPenalty(long input, float value);

    /**
     * The seed is a long, so the full 64-bit range is accepted here.
     */
    static native void inputSetSeed(long input, long value);

    static native void inputSetAmountDecimals(long input, int value);

    static native long outputNew();

    static native void outputFree(long output);

    static native double outputLatencyMs(long output);

    static native int outputBackendUsed(long output);

    static native int outputTensorCount(long output);

    static native int outputDtype(long output, int index);

    static native int outputRank(long output, int index);

    static native long outputDim(long output, int index, int axis);

    /**
     * Returns a tensor's contents as raw bytes; outputDtype, outputRank and outputDim describe how
     * to read them.
     */
    static native byte[] outputData(long output, int index);

    /**
     * outputTopK ranks the scores of one tensor; results are then read by rank with
     * outputTopClassId, outputTopScore and outputTopLabel.
     */
    static native int outputTopK(long output, int index, int k, int largest);

    static native int outputTopClassId(long output, int index);

    static native float outputTopScore(long output, int index);

    static native byte[] outputTopLabel(long output, int index);

    static native int outputDecodeBoxes(long output, float scoreThreshold, float nmsThreshold, int maxDetections);

    static native byte[] outputBox(long output, int index);

    static native byte[] outputBoxLabel(long output, int index);

    static native int outputNormalizeL2(long output, int index);

    /**
     * Compares tensor a of this output with tensor b of a second output handle.
     */
    static native float outputCosine(long output, int a, long other, int b);

    /**
     * Writes into a preallocated destination frame handle, as outputBoxMask, outputClassMap,
     * outputMatte and outputDepthMap also do.
     */
    static native int outputToFrame(long output, int index, float scoreMax, float scoreMin, long dest);

    static native int outputBoxMask(long output, int index, long dest);

    static native int outputClassMap(long output, int tensor, long dest);

    static native int outputMatte(long output, int tensor, long dest);

    static native int outputDecodeTextLines(long output, float binThresh, float boxThresh, float unclip, int maxLines);

    static native float outputTextScore(long output);

    static native int outputDepthMap(long output, int tensor, long dest);

    static native float outputDepthAt(long output, int tensor, float fx, float fy);

    static native byte[] outputLabel(long output, int index);

    /**
     * SlabSession.generate passes outputText to its listener after every successful sessionNext;
     * outputFullText is a separate accessor.
     */
    static native byte[] outputText(long output);

    static native byte[] outputFullText(long output);

    /**
     * Slab's FINISH_* constants name the values of this kind.
     */
    static native int outputFinishReason(long output);

    static native int outputPromptTokens(long output);

    static native int outputCachedPromptTokens(long output);

    static native int outputGeneratedTokens(long output);
}
