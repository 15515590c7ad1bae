/*
 * Declares the JNI entry points of the native "slab" library, which is loaded when the class is
 * first initialized. Every native object is addressed by a long handle: the config, frame,
 * session, input and output families each have a New call that returns one and a Free call that
 * releases it. The wrappers pass handles between families, as when sessionNew takes a config or
 * sessionRun takes an input and an output. Strings cross the boundary as byte arrays, and most
 * calls that can fail return an int status that the wrappers compare with 1.
 */
package dev.slab;

import java.nio.ByteBuffer;

final class Native {
    static {
        // Runs once, before any native method here can be called; if the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("slab");
    }

    private Native() {
    }

    static native byte[] version();

    /**
     * The parameter is typed as Object, so this declaration compiles without any platform-specific
     * class on the Java side.
     */
    static native int bindAndroid(Object context);

    /**
     * Takes a config handle and a backend kind; SlabConfig.probe reports true only for a return of
     * exactly 1.
     */
    static native int probeBackend(long cfg, int kind);

    static native long configNew();

    static native void configFree(long cfg);

    static native void configSetModelsDir(long cfg, byte[] value);

    static native void configSetCacheDir(long cfg, byte[] value);

    static native void configSetSkelDir(long cfg, byte[] value);

    static native void configSetBackend(long cfg, int value);

    static native void configSetThreads(long cfg, int threads);

    static native void configSetVerifyWeights(long cfg, int value);

    /**
     * Returns 1 on acceptance; on any other value SlabConfig reads configLicenseError and
     * configLicenseErrorMessage on the same handle to describe the rejection.
     */
    static native int configSetRuntimeLicense(long cfg, byte[] licenseJson);

    static native void configClearRuntimeLicense(long cfg);

    static native int configLicenseStatus(long cfg);

    static native int configLicenseError(long cfg);

    static native byte[] configLicenseErrorMessage(long cfg);

    static native long configLicenseExpiresAt(long cfg);

    static native byte[] configLicenseIntegratorId(long cfg);

    static native byte[] configLicenseClientId(long cfg);

    /**
     * SlabConfig only reaches this call with a 32-byte key, because its length test short-circuits
     * first; the hex variant below gets no such Java-side length check.
     */
    static native int configSetUnlockKey(long cfg, byte[] key, long tokenVersion);

    static native int configSetUnlockKeyHex(long cfg, byte[] keyHex, long tokenVersion);

    static native int configSetLicenseToken(long cfg, byte[] token);

    static native void configClearUnlockKey(long cfg);

    static native long frameNew();

    static native void frameFree(long frame);

    static native int frameLoadFile(long frame, byte[] path);

    static native int frameLoadEncoded(long frame, byte[] bytes);

    static native int frameSetPixels(long frame, byte[] pixels, int width, int height,
                                     int format, int rowStride, int rotation);

    /**
     * Like frameSetPixels but reading from a ByteBuffer, with the readable window given as
     * explicit position and limit arguments in place of a rotation.
     */
    static native int frameSetPixelsBuffer(long frame, ByteBuffer pixels, int width, int height,
                                           int format, int rowStride, int position, int limit);

    /**
     * Takes the three planes as separate buffers, each with its own row and pixel stride, plus a
     * shared uvRowStride and uvPixelStride for the two chroma planes.
     */
    static native int frameSetYuv(long frame, ByteBuffer yBuf, int yStride, ByteBuffer uBuf,
                                  int uStride, ByteBuffer vBuf, int vStride, int width, int height,
                                  int yPixelStride, int uPixelStride, int vPixelStride,
                                  int uvRowStride, int uvPixelStride);

    static native int frameCropInto(long src, long dst, int x, int y, int width, int height);

    static native int frameWidth(long frame);

    static native int frameHeight(long frame);

    static native int frameFormat(long frame);

    static native int frameStride(long frame);

    static native byte[] framePixels(long frame);

    static native int frameWithAlpha(long frame, long alpha, long out);

    static native int frameErrorCode(long frame);

    static native byte[] frameErrorMessage(long frame);

    /**
     * Creates a session from a config handle; SlabSession passes the handle of its SlabConfig
     * here.
     */
    static native long sessionNew(long cfg);

    static native void sessionFree(long session);

    static native void sessionSetBackend(long session, int value);

    static native void sessionSetWarmup(long session, int value);

    static native void sessionSetBatchSize(long session, int value);

    static native void sessionSetContextLength(long session, int value);

    static native void sessionSetActivationFp16(long session, int value);

    static native void sessionSetResizeMode(long session, int value);

    static native void sessionSetLetterboxPad(long session, int value);

    static native void sessionSetColorBgr(long session, int value);

    static native void sessionSetNormalization(long session, float scale, float mean0, float mean1,
                                               float mean2, float std0, float std1, float std2);

    static native int sessionInspect(long session, byte[] path);

    static native int sessionCheckBackend(long session, int kind);

    static native long sessionEstimatedMemory(long session);

    static native int sessionOpen(long session, byte[] source);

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

    static native int sessionSetRuntimeLicense(long session, byte[] licenseJson);

    static native int sessionLicenseError(long session);

    static native int sessionLicenseStatus(long session);

    static native byte[] sessionLicenseErrorMessage(long session);

    static native long inputNew();

    static native void inputFree(long input);

    static native void inputClear(long input);

    static native void inputSetFrame(long input, long frame);

    static native int inputSetQuad(long input, int index, float x0, float y0, float x1, float y1,
                                   float x2, float y2, float x3, float y3);

    static native int inputSetLandmarks(long input, int index, float x0, float y0, float x1,
                                        float y1, float x2, float y2, float x3, float y3, float x4,
                                        float y4);

    static native void inputSetNamedFrame(long input, byte[] name, long frame);

    static native int inputAddBatchFrame(long input, long frame);

    /**
     * The data length and shape rank travel as separate ints beside their arrays, and the shape
     * itself is passed as raw bytes.
     */
    static native int inputSetTensor(long input, int dtype, byte[] data, int dataLength,
                                     byte[] shape, int shapeRank);

    static native void inputSetPrompt(long input, byte[] prompt);

    static native int inputSetText(long input, byte[] text);

    static native void inputAddMessage(long input, byte[] role, byte[] text, long media);

    static native void inputAddStop(long input, byte[] stop);

    static native void inputSetJsonSchema(long input, byte[] json);

    static native void inputSetImageTiled(long input, int columns, int rows);

    static native void inputSetMaxTokens(long input, int value);

    static native void inputSetTemperature(long input, float value);

    static native void inputSetTopP(long input, float value);

    static native void inputSetTopK(long input, int value);

    static native void inputSetMinP(long input, float value);

    static native void inputSetRepeatPenalty(long input, float value);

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

    static native byte[] outputData(long output, int index);

    /**
     * outputTopK ranks the scores of one tensor; results are then read by rank with
     * outputTopClassId, outputTopScore and outputTopLabel.
     */
    static native int outputTopK(long output, int index, int k, int largest);

    static native int outputTopClassId(long output, int rank);

    static native float outputTopScore(long output, int rank);

    static native byte[] outputTopLabel(long output, int rank);

    /**
     * Box decoding takes confidence and IoU thresholds and a keypoint count; decoded boxes are
     * then read by outputBox and outputBoxLabel, and outputBoxMask draws one into a frame.
     */
    static native int outputDecodeBoxes(long output, float confidence, float iou, int keypoints);

    static native byte[] outputBox(long output, int index);

    static native byte[] outputBoxLabel(long output, int rank);

    static native int outputNormalizeL2(long output, int index);

    static native float outputCosine(long output, int index, long other, int otherIndex);

    /**
     * Frame-producing calls from here on write into a caller-supplied frame handle instead of
     * returning a new one.
     */
    static native int outputToFrame(long output, int index, float scale, float offset, long frame);

    static native int outputBoxMask(long output, int rank, long frame);

    static native int outputClassMap(long output, int index, long frame);

    static native int outputMatte(long output, int index, long frame);

    static native int outputDecodeTextLines(long output, float binarize, float unclip,
                                            float minScore, int index);

    static native float outputTextScore(long output);

    static native int outputDepthMap(long output, int index, long frame);

    static native float outputDepthAt(long output, int index, float nx, float ny);

    static native byte[] outputLabel(long output, int index);

    /**
     * SlabSession.generate passes outputText to its listener after every successful sessionNext;
     * outputFullText is a separate accessor.
     */
    static native byte[] outputText(long output);

    static native byte[] outputFullText(long output);

    static native int outputFinishReason(long output);

    static native int outputPromptTokens(long output);

    static native int outputCachedPromptTokens(long output);

    static native int outputGeneratedTokens(long output);
}
