/*
 * Creates frames from files, encoded bytes, pixel arrays, direct buffers, camera Images and
 * Bitmaps, and derives cropped and alpha-combined frames. Each factory first allocates an empty
 * native frame, fills it with one native call, and hands the status to check. On failure, check
 * reads the frame's error code and message, closes the frame and throws, so a caller only ever
 * receives a filled frame. fromImage and fromBitmap convert their inputs and then reuse fromYuv
 * and fromBuffer.
 */
package dev.slab;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** An image frame held by the native runtime. */
public final class SlabFrame extends NativeObject {
    // A cropped view keeps the frame it was cut from alive (crop() pins the parent here).
    private SlabFrame source;

    SlabFrame() {
        super(Native.frameNew());
    }

    @Override
    void free(long handle) {
        Native.frameFree(handle);
    }

    /**
     * Status 1 means success; anything else is turned into a SlabException after the failed frame
     * is freed.
     */
    private SlabFrame check(int ok) throws SlabException {
        if (ok != 1) {
            // The code and message must be read before close, because h() throws once the handle
            // is zeroed.
            int code = Native.frameErrorCode(h());
            String message = Text.decode(Native.frameErrorMessage(h()));
            close();
            throw new SlabException(code, message);
        }
        return this;
    }

    public static SlabFrame fromFile(String path) throws SlabException {
        SlabFrame frame = new SlabFrame();
        return frame.check(Native.frameLoadFile(frame.h(), Text.encode(path)));
    }

    public static SlabFrame fromEncoded(byte[] data) throws SlabException {
        SlabFrame frame = new SlabFrame();
        return frame.check(Native.frameLoadEncoded(frame.h(), data));
    }

    public static SlabFrame fromPixels(byte[] pixels, int width, int height, int format, int stride,
            int orientation) throws SlabException {
        SlabFrame frame = new SlabFrame();
        // Reorders the arguments for the native call, which expects stride before format.
        return frame.check(Native.frameSetPixels(frame.h(), pixels, width, height, stride, format, orientation));
    }

    /** Builds a frame from a direct buffer. */
    public static SlabFrame fromBuffer(ByteBuffer direct, int width, int height, int format, int stride,
            int orientation) throws SlabException {
        // Checked before allocating, so a heap buffer throws without a native frame being created.
        if (!direct.isDirect()) {
            throw new IllegalArgumentException("buffer must be direct");
        }
        SlabFrame frame = new SlabFrame();
        // Passes the whole capacity, regardless of the buffer's position or limit.
        return frame.check(Native.frameSetPixelsBuffer(frame.h(), direct, direct.capacity(), width, height,
                stride, format, orientation));
    }

    /** Builds a frame from a camera YUV_420_888 {@link android.media.Image}. */
    public static SlabFrame fromImage(Image image, int orientation) throws SlabException {
        // Other formats throw before anything is allocated.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("image must be YUV_420_888");
        }
        // For YUV_420_888, planes come in Y, U, V order and both chroma planes share strides, so
        // U's row and pixel strides serve for V as well.
        Image.Plane[] planes = image.getPlanes();
        return fromYuv(planes[0].getBuffer(), planes[0].getRowStride(),
                planes[1].getBuffer(), planes[2].getBuffer(),
                planes[1].getRowStride(), planes[1].getPixelStride(),
                image.getWidth(), image.getHeight(), Slab.YUV_BT601_FULL, orientation);
    }

    /**
     * Builds a frame from three direct Y/U/V plane buffers.
     *
     * @param yRowStride row stride of Y plane in bytes
     * @param uvRowStride row stride of U and V planes in bytes
     * @param uvPixelStride byte stride between successive U/V samples
     * @param colorSpace one of {@link Slab#YUV_BT601_FULL} .. {@link Slab#YUV_BT709_FULL}
     * @param orientation rotation in degrees, a multiple of 90
     */
    public static SlabFrame fromYuv(ByteBuffer y, int yRowStride, ByteBuffer u, ByteBuffer v,
            int uvRowStride, int uvPixelStride, int width, int height, int colorSpace,
            int orientation) throws SlabException {
        if (!y.isDirect() || !u.isDirect() || !v.isDirect()) {
            throw new IllegalArgumentException("buffers must be direct");
        }
        int exifOrientation;
        // Normalizes any int, including negatives, into 0..359: -90 gives ((-90 % 360) + 360) %
        // 360 = 270, and 450 gives 90.
        switch (((orientation % 360) + 360) % 360) {
            case 0:
                // Degrees map to orientation codes: 0 to 1, 90 to 6, 180 to 3 and 270 to 8.
                exifOrientation = 1;
                break;
            case 90:
                exifOrientation = 6;
                break;
            case 180:
                exifOrientation = 3;
                break;
            case 270:
                exifOrientation = 8;
                break;
            default:
                // A value such as 45 throws here, before any native frame is allocated.
                throw new IllegalArgumentException("rotation must be a multiple of 90 degrees");
        }
        SlabFrame frame = new SlabFrame();
        // Each plane's capacity is passed as its limit, whatever its position.
        return frame.check(Native.frameSetYuv(frame.h(), y, y.capacity(), yRowStride, u, u.capacity(), v,
                v.capacity(), uvRowStride, uvPixelStride, width, height, colorSpace, exifOrientation));
    }

    public static SlabFrame fromBitmap(Bitmap source) throws SlabException {
        // A bitmap in any other config is first copied into a new ARGB_8888 bitmap.
        Bitmap bitmap = source.getConfig() == Bitmap.Config.ARGB_8888 ? source
                : source.copy(Bitmap.Config.ARGB_8888, false);
        // getPixels gives ARGB ints on every host, whatever byte order the bitmap's memory has, but
        // throws for a HARDWARE bitmap, hence the copy.
        int width = bitmap.getWidth();
        int[] argb = new int[width * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, width, 0, 0, width, bitmap.getHeight());
        ByteBuffer buffer = ByteBuffer.allocateDirect(argb.length * 4);
        for (int color : argb) {
            // A big-endian int of R, G, B, A puts those bytes in that order.
            buffer.putInt(color << 8 | color >>> 24);
        }
        // Hence PIXEL_RGBA8, with a tight stride of width * 4; orientation is fixed at 1.
        return fromBuffer(buffer, width, bitmap.getHeight(), Slab.PIXEL_RGBA8, width * 4, 1);
    }

    /** Returns a cropped view of this frame; it keeps this frame alive while in use. */
    public SlabFrame crop(int x, int y, int width, int height) throws SlabException {
        SlabFrame view = new SlabFrame();
        // On failure, check closes the view and throws, so a view is never returned without its
        // source set.
        view.check(Native.frameCropInto(h(), view.h(), x, y, width, height));
        // The reference keeps this frame reachable while the view lives, so neither collection nor
        // its finalizer frees it; an explicit close of this frame is still possible.
        view.source = this;
        return view;
    }

    public int width() {
        return Native.frameWidth(h());
    }

    public int height() {
        return Native.frameHeight(h());
    }

    public int format() {
        return Native.frameFormat(h());
    }

    public int stride() {
        return Native.frameStride(h());
    }

    /** Returns the frame's pixels as a byte array. */
    public byte[] pixels() {
        return Native.framePixels(h());
    }

    /** Combines this frame with {@code mask} as alpha into a new frame. */
    public SlabFrame withAlpha(SlabFrame mask) throws SlabException {
        // Unlike crop, the result holds no reference to this frame or the mask, and check closes
        // out if the native call fails.
        SlabFrame out = new SlabFrame();
        return out.check(Native.frameWithAlpha(h(), mask.h(), out.h()));
    }
}
