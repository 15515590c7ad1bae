/*
 * Wraps a native output that a session run fills, and turns its raw results into Java values. Raw
 * tensors come back as byte arrays read little-endian, and fp16 data is widened to float on the
 * Java side. Decoders such as boxes() and textLines() first ask native code to post-process, then
 * fetch each result by index as a flat float record. boxGeneration ties Box objects to the most
 * recent decode, because box masks are fetched from the owner by index and a later decode reuses
 * the same indexes. Map results come back as new SlabFrame objects that the caller closes.
 */
package dev.slab;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Results of one run: classifications, boxes, text lines, masks, maps,
 * or generated chat text.
 */
public final class SlabOutput extends NativeObject {
    /** Bumped by every boxes() or textLines() call, so older boxes can tell they are stale. */
    private int boxGeneration;

    /**
     * One ranked row from topK, holding plain values read from native code row by row.
     */
    public static final class Classification {
        public final int classId;
        public final float score;
        public final String label;

        Classification(int classId, float score, String label) {
            this.classId = classId;
            this.score = score;
            this.label = label;
        }
    }

    /**
     * A decoded detection that keeps its owner, index and generation, so mask() can ask the owner
     * for the matching native mask.
     */
    public static final class Box {
        public final float left, top, right, bottom, score;
        public final int classId;
        public final String label;
        public final float[] landmarks;

        private final SlabOutput owner;
        private final int index;
        private final int generation;

        Box(float[] flat, String label, SlabOutput owner, int index, int generation) {
            left = flat[0];
            top = flat[1];
            right = flat[2];
            bottom = flat[3];
            score = flat[4];
            classId = (int) flat[5];
            // Slot 6 holds the landmark count, stored as a float, and the landmark pairs start at
            // slot 7; a count of 5 copies flat[7] through flat[16] into a 10-float array.
            int landmarkCount = (int) flat[6];
            landmarks = new float[2 * landmarkCount];
            System.arraycopy(flat, 7, landmarks, 0, 2 * landmarkCount);
            this.label = label;
            this.owner = owner;
            this.index = index;
            this.generation = generation;
        }

        /** This box's mask; close() it when done.
            It belongs to the last boxes() call, so boxes from an earlier call are rejected. */
        public SlabFrame mask() throws SlabException {
            // Both boxes() and textLines() bump the counter, so either call makes earlier boxes
            // refuse to read masks.
            if (generation != owner.boxGeneration) {
                throw new SlabException(SlabException.INVALID_ARG,
                        "boxes() was called again; read masks from the new boxes");
            }
            // A fresh frame is created for native code to fill; frameResult closes it if the call
            // fails.
            SlabFrame f = new SlabFrame();
            return frameResult(f, Native.outputBoxMask(owner.h(), index, f.h()));
        }

        public float width() {
            return right - left;
        }

        public float height() {
            return bottom - top;
        }
    }

    public SlabOutput() { super(Native.outputNew()); }

    @Override void free(long handle) { Native.outputFree(handle); }

    public double latencyMs() {
        return Native.outputLatencyMs(h());
    }

    public int backendUsed() {
        return Native.outputBackendUsed(h());
    }

    public int tensorCount() {
        return Native.outputTensorCount(h());
    }

    public int dtype(int i) {
        return Native.outputDtype(h(), i);
    }

    public long[] shape(int i) {
        // The rank is read first to size the array, then each dimension is read one by one.
        long[] s = new long[Native.outputRank(h(), i)];
        for (int d = 0; d < s.length; d++) s[d] = Native.outputDim(h(), i, d);
        return s;
    }

    private ByteBuffer data(int i) {
        byte[] raw = Native.outputData(h(), i);
        // A null native result becomes an empty buffer, so the typed readers below return empty
        // arrays instead of failing.
        return ByteBuffer.wrap(raw != null ? raw : new byte[0])
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    public float[] floats(int i) {
        ByteBuffer bb = data(i);
        // A dtype of 1 is read as two-byte halves and any other dtype as four-byte floats;
        // trailing bytes that do not fill a whole element are dropped by the integer division.
        if (dtype(i) == 1) {
            float[] out = new float[bb.remaining() / 2];
            for (int k = 0; k < out.length; k++) out[k] = halfToFloat(bb.getShort());
            return out;
        }
        float[] out = new float[bb.remaining() / 4];
        bb.asFloatBuffer().get(out);
        return out;
    }

    /**
     * Widens IEEE 754 half bits to a float: the sign moves from bit 15 to bit 31, and the 10-bit
     * fraction shifts up by 13.
     */
    static float halfToFloat(short h) {
        int bits = h & 0xFFFF;
        int sign = (bits & 0x8000) << 16;
        int exp = (bits >> 10) & 0x1F;
        int frac = bits & 0x3FF;
        if (exp == 0) {
            // A zero exponent with a zero fraction is a signed zero.
            if (frac == 0) return Float.intBitsToFloat(sign);
            // Subnormals have no implicit leading one, so they are built by arithmetic; fraction 1
            // gives 1/1024 × 2^-14 = 2^-24.
            float value = (float) frac / 1024f * (float) Math.pow(2, -14);
            return sign != 0 ? -value : value;
        }
        // Exponent 31 maps to the float all-ones exponent, which keeps infinity for a zero
        // fraction and NaN otherwise.
        if (exp == 31) return Float.intBitsToFloat(sign | 0x7F800000 | (frac << 13));
        // Adding 112 rebiases the exponent, since 112 is float bias 127 minus half bias 15; 0x3C00
        // has exponent 15, which becomes 127, giving 1.0f.
        return Float.intBitsToFloat(sign | ((exp + 112) << 23) | (frac << 13));
    }

    public long[] longs(int i) {
        ByteBuffer bb = data(i);
        long[] out = new long[bb.remaining() / 8];
        bb.asLongBuffer().get(out);
        return out;
    }

    public byte[] bytes(int i) {
        // Unlike data(), this returns the native array itself when there is one, without any
        // byte-order view.
        byte[] raw = Native.outputData(h(), i);
        return raw != null ? raw : new byte[0];
    }

    public List<Classification> topK(int k) {
        return topK(k, 0, true);
    }

    public List<Classification> topK(int k, int offset, boolean largest) {
        // Native code ranks the rows and returns how many there are; each row is then read by
        // position, so the list length follows that count, not k.
        int rows = Native.outputTopK(h(), offset, k, largest ? 1 : 0);
        List<Classification> out = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            out.add(new Classification(Native.outputTopClassId(h(), i),
                    Native.outputTopScore(h(), i),
                    Text.decode(Native.outputTopLabel(h(), i))));
        }
        return out;
    }

    public List<Box> boxes(float threshold, float iouThreshold, int maxBoxes) throws SlabException {
        // A negative count means the layout is not a supported detection layout; a count of zero
        // simply gives an empty list.
        int n = Native.outputDecodeBoxes(h(), threshold, iouThreshold, maxBoxes);
        if (n < 0)
            throw new SlabException(SlabException.UNSUPPORTED, "the model output is not a supported detection layout");
        // The counter moves only after a successful decode, so a failed call leaves earlier boxes
        // usable.
        boxGeneration++;
        List<Box> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ByteBuffer bb = ByteBuffer.wrap(Native.outputBox(h(), i))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The record length comes from the byte array, so records can differ in size with
            // their landmark count.
            float[] flat = new float[bb.remaining() / 4];
            bb.asFloatBuffer().get(flat);
            out.add(new Box(flat, Text.decode(Native.outputBoxLabel(h(), i)), this, i, boxGeneration));
        }
        return out;
    }

    public void normalizeL2(int i) {
        Native.outputNormalizeL2(h(), i);
    }

    public float cosineSimilarity(SlabOutput other) {
        // Compares tensor 0 of this output with tensor 0 of the other.
        return Native.outputCosine(h(), 0, other.h(), 0);
    }

    public float cosineSimilarity(int aIndex, SlabOutput other, int bIndex) {
        return Native.outputCosine(h(), aIndex, other.h(), bIndex);
    }

    public static final class TextLine {
        public final float[] points;
        public final float score;

        TextLine(float[] points, float score) {
            this.points = points;
            this.score = score;
        }
    }

    public List<TextLine> textLines(float textThreshold, float linkThreshold, float lowText,
                                    int bboxMinSize) throws SlabException {
        // This follows the same decode-then-fetch pattern as boxes() and reads records through the
        // same outputBox call, and it bumps boxGeneration too.
        int n = Native.outputDecodeTextLines(h(), linkThreshold, textThreshold, lowText, bboxMinSize);
        if (n < 0) throw new SlabException(SlabException.UNSUPPORTED, "the model output is not a text probability map");
        boxGeneration++;
        List<TextLine> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ByteBuffer bb = ByteBuffer.wrap(Native.outputBox(h(), i))
                    .order(ByteOrder.LITTLE_ENDIAN);
            float[] flat = new float[bb.remaining() / 4];
            bb.asFloatBuffer().get(flat);
            float[] points = new float[8];
            // A text line record keeps its four corners as eight floats starting at slot 7 and its
            // score at slot 4.
            System.arraycopy(flat, 7, points, 0, 8);
            out.add(new TextLine(points, flat[4]));
        }
        return out;
    }

    public List<TextLine> textLines() throws SlabException {
        // The defaults are passed by position: textThreshold 0.6, linkThreshold 0.3, lowText 1.5,
        // bboxMinSize 1024.
        return textLines(0.6f, 0.3f, 1.5f, 1024);
    }

    public float textScore() {
        return Native.outputTextScore(h());
    }

    public String label(int index) {
        return Text.decode(Native.outputLabel(h(), index));
    }

    public SlabFrame classMap(int i) throws SlabException {
        SlabFrame f = new SlabFrame();
        return frameResult(f, Native.outputClassMap(h(), i, f.h()));
    }

    public SlabFrame classMap() throws SlabException {
        return classMap(0);
    }

    public SlabFrame matte(int i) throws SlabException {
        SlabFrame f = new SlabFrame();
        return frameResult(f, Native.outputMatte(h(), i, f.h()));
    }

    public SlabFrame matte() throws SlabException {
        return matte(0);
    }

    public SlabFrame depthMap(int i) throws SlabException {
        SlabFrame f = new SlabFrame();
        return frameResult(f, Native.outputDepthMap(h(), i, f.h()));
    }

    public SlabFrame depthMap() throws SlabException {
        return depthMap(0);
    }

    public float depthAt(float u, float v) {
        // Always reads tensor 0; u and v are passed to native code unchanged.
        return Native.outputDepthAt(h(), 0, u, v);
    }

    private static SlabFrame frameResult(SlabFrame f, int status) throws SlabException {
        if (status != 1) {
            // The message and code are read before close(), because they are fetched through the
            // frame's handle.
            String message = Text.decode(Native.frameErrorMessage(f.h()));
            int code = Native.frameErrorCode(f.h());
            f.close();
            throw new SlabException(code, message);
        }
        return f;
    }

    public SlabFrame toFrame(int index, float scoreMax, float scoreMin) throws SlabException {
        SlabFrame f = new SlabFrame();
        // The same failure handling as frameResult, written out inline: read the error, close the
        // frame, then throw.
        if (Native.outputToFrame(h(), index, scoreMax, scoreMin, f.h()) != 1) {
            String message = Text.decode(Native.frameErrorMessage(f.h()));
            int code = Native.frameErrorCode(f.h());
            f.close();
            throw new SlabException(code, message);
        }
        return f;
    }

    public String text() {
        return Text.decode(Native.outputText(h()));
    }

    public String fullText() {
        return Text.decode(Native.outputFullText(h()));
    }

    public int finishReason() {
        return Native.outputFinishReason(h());
    }

    public int promptTokens() {
        return Native.outputPromptTokens(h());
    }

    public int cachedPromptTokens() {
        return Native.outputCachedPromptTokens(h());
    }

    public int generatedTokens() {
        return Native.outputGeneratedTokens(h());
    }
}
