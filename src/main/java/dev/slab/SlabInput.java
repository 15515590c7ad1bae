/*
 * Collects everything for one inference in a native input object reached through h(). Each setter
 * forwards straight to a Native call and returns this, so calls chain. Numeric tensors are packed
 * into little-endian byte arrays and go through one shared send path with a dtype code and an
 * element count. Every SlabFrame that any setter attaches is also kept in the frames list, and
 * clear() empties the native side and that list together.
 */
package dev.slab;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Everything one inference needs: tensors, an image, text, a prompt, or chat messages. */
public final class SlabInput extends NativeObject {

    /**
     * Every frame handed to this input. Holding them here keeps them reachable
     * until clear() is called.
     */
    private final List<SlabFrame> frames = new ArrayList<>();

    /**
     * The native input is created first and its handle is given to NativeObject; free() below is
     * how that handle is released.
     */
    public SlabInput() { super(Native.inputNew()); }

    @Override void free(long handle) { Native.inputFree(handle); }

    public SlabInput clear() {
        // The native side is cleared before the frame list is dropped, so the frames stay
        // referenced for as long as the native input may still point at them.
        Native.inputClear(h());
        frames.clear();
        return this;
    }

    public SlabInput setFrame(SlabFrame frame) {
        Native.inputSetFrame(h(), frame.h());
        // Each call appends, so setting a frame twice keeps both frames in the list until clear().
        frames.add(frame);
        return this;
    }

    /**
     * Five landmarks, every pair as x, y. Pass an empty array to clear.
     */
    public SlabInput setLandmarks(float[] points) throws SlabException {
        // Only lengths 0 and 10 pass; for example, 6 floats are rejected before anything reaches
        // native code.
        if (points.length != 0 && points.length != 10) {
            throw new SlabException(SlabException.INVALID_ARG, "landmarks must be five x, y points");
        }
        // An empty array is swapped for ten zeros so the ten arguments below can always be read;
        // the count argument, points.length / 2, then sends 0 instead of 5.
        float[] pts = points.length == 10 ? points : new float[10];
        Native.inputSetLandmarks(h(), points.length / 2, pts[0], pts[1], pts[2], pts[3],
                pts[4], pts[5], pts[6], pts[7], pts[8], pts[9]);
        return this;
    }

    /**
     * Four corners, every pair as x, y. Pass an empty array to clear.
     */
    public SlabInput setQuad(float[] points) throws SlabException {
        if (points.length != 0 && points.length != 8) {
            throw new SlabException(SlabException.INVALID_ARG, "a quad must be four x, y points");
        }
        // Same pattern as the landmarks: an empty array sends a count of 0 with eight zero
        // coordinates, and eight floats send a count of 4.
        float[] pts = points.length == 8 ? points : new float[8];
        Native.inputSetQuad(h(), points.length / 2, pts[0], pts[1], pts[2], pts[3],
                pts[4], pts[5], pts[6], pts[7]);
        return this;
    }

    public SlabInput setText(String text) throws SlabException {
        // Any status other than 1 from native code becomes an exception, so a chain of calls stops
        // here.
        if (Native.inputSetText(h(), Text.encode(text)) != 1) {
            throw new SlabException(SlabException.OUT_OF_MEMORY, "could not keep the text");
        }
        return this;
    }

    public SlabInput setFrame(String name, SlabFrame frame) {
        // The name is sent as UTF-8 bytes, and the frame is kept in the list just as the unnamed
        // setFrame does.
        Native.inputSetNamedFrame(h(), Text.encode(name), frame.h());
        frames.add(frame);
        return this;
    }

    /** Queue one frame into the batch. */
    public SlabInput addBatchFrame(SlabFrame frame) throws SlabException {
        // The frame is recorded only after the native side accepts it, so a rejected frame is not
        // held by this input.
        if (Native.inputAddBatchFrame(h(), frame.h()) != 1)
            throw new SlabException(SlabException.INVALID_ARG, "batch is full");
        frames.add(frame);
        return this;
    }

    public SlabInput setTensor(int index, float[] values) throws SlabException { return tensor(index, null, values); }

    public SlabInput setTensor(String name, float[] values) throws SlabException { return tensor(0, name, values); }

    public SlabInput setTensor(int index, long[] values) throws SlabException { return tensor(index, null, values); }

    public SlabInput setTensor(String name, long[] values) throws SlabException { return tensor(0, name, values); }

    public SlabInput setTensor(int index, byte[] data) throws SlabException { return tensor(index, null, data); }

    public SlabInput setTensor(String name, byte[] data) throws SlabException { return tensor(0, name, data); }

    /** Raw IEEE fp16 bits, sent little-endian. */
    public SlabInput setTensorF16(String name, short[] values) throws SlabException {
        // Each value takes two bytes: three halves become a 6-byte array, while send still gets
        // the element count 3.
        ByteBuffer bb = ByteBuffer.allocate(values.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        bb.asShortBuffer().put(values);
        return send(0, name, Slab.DTYPE_F16, bb.array(), values.length);
    }

    private SlabInput tensor(int index, String name, float[] values) throws SlabException {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        bb.asFloatBuffer().put(values);
        // The count sent is the number of floats, not bytes; 4 floats give a 16-byte array and a
        // count of 4.
        return send(index, name, Slab.DTYPE_F32, bb.array(), values.length);
    }

    private SlabInput tensor(int index, String name, long[] values) throws SlabException {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 8)
                .order(ByteOrder.LITTLE_ENDIAN);
        bb.asLongBuffer().put(values);
        // Eight bytes per value, so 2 longs give a 16-byte array and a count of 2.
        return send(index, name, Slab.DTYPE_I64, bb.array(), values.length);
    }

    private SlabInput tensor(int index, String name, byte[] data) throws SlabException {
        // Raw bytes go through unchanged, and the count is the byte length.
        return send(index, name, Slab.DTYPE_U8, data, data.length);
    }

    private SlabInput send(int index, String name, int dtype, byte[] data, int count) throws SlabException {
        // A null name stays null rather than being encoded; this is how the index overloads reach
        // native code.
        byte[] nameBytes = name == null ? null : Text.encode(name);
        if (Native.inputSetTensor(h(), index, nameBytes, dtype, data, count) != 1) {
            // The message names the tensor by its name when one was given, otherwise by its index.
            throw new SlabException(SlabException.INVALID_ARG, "tensor rejected for input "
                    + (name != null ? name : index));
        }
        return this;
    }

    public SlabInput setPrompt(String text) {
        Native.inputSetPrompt(h(), Text.encode(text));
        return this;
    }

    public SlabInput addMessage(String role, String content) {
        // 0L is passed in place of a frame handle; the overload below passes the frame's handle
        // and also keeps the frame in the list.
        Native.inputAddMessage(h(), Text.encode(role), Text.encode(content), 0L);
        return this;
    }

    public SlabInput addMessage(String role, String content, SlabFrame frame) {
        Native.inputAddMessage(h(), Text.encode(role), Text.encode(content), frame.h());
        frames.add(frame);
        return this;
    }

    public SlabInput addStop(String stop) {
        Native.inputAddStop(h(), Text.encode(stop));
        return this;
    }

    public SlabInput setJsonSchema(String schema) {
        Native.inputSetJsonSchema(h(), Text.encode(schema));
        return this;
    }

    public SlabInput setImageTiled(boolean tiled, int tileSize) {
        // The boolean goes to native code as 1 or 0, alongside the tile size.
        Native.inputSetImageTiled(h(), tiled ? 1 : 0, tileSize);
        return this;
    }

    public SlabInput setMaxTokens(int value) {
        Native.inputSetMaxTokens(h(), value);
        return this;
    }

    public SlabInput setTemperature(float value) {
        Native.inputSetTemperature(h(), value);
        return this;
    }

    public SlabInput setTopP(float value) {
        Native.inputSetTopP(h(), value);
        return this;
    }

    public SlabInput setTopK(int value) {
        Native.inputSetTopK(h(), value);
        return this;
    }

    public SlabInput setMinP(float value) {
        Native.inputSetMinP(h(), value);
        return this;
    }

    public SlabInput setRepeatPenalty(float value) {
        Native.inputSetRepeatPenalty(h(), value);
        return this;
    }

    public SlabInput setSeed(long value) {
        Native.inputSetSeed(h(), value);
        return this;
    }

    public SlabInput setAmountDecimals(int value) {
        Native.inputSetAmountDecimals(h(), value);
        return this;
    }
}
