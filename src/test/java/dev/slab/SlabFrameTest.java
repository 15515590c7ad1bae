/*
 * Tests the ways a SlabFrame is built: from encoded images and files, from raw pixel arrays and
 * direct buffers, from YUV planes, from Android Images and from Bitmaps, plus crop and withAlpha.
 * The helpers encode images in memory with ImageIO, build the same frame through either the array
 * path or the buffer path, and assertFrame checks width, height, format, stride and the tightly
 * packed bytes. Each faulty input is expected to map to a SlabException code or to
 * IllegalArgumentException.
 */
package dev.slab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlabFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a one-row image with one pixel per argb value, then encodes it in the given format.
     */
    static byte[] encode(int type, String format, int... argb) throws Exception {
        BufferedImage image = new BufferedImage(argb.length, 1, type);
        for (int x = 0; x < argb.length; x++) image.setRGB(x, 0, argb[x]);
        return encode(image, format);
    }

    /**
     * Writes the image to an in-memory stream and returns its bytes.
     */
    static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * The expected stride is pixels.length / height, so the tests expect frames packed with no row
     * padding whatever the source stride was. Pixels are passed as ints and cast, so 255 becomes
     * the byte -1.
     */
    static void assertFrame(SlabFrame frame, int width, int height, int format, int... pixels) {
        assertEquals(width, frame.width());
        assertEquals(height, frame.height());
        assertEquals(format, frame.format());
        assertEquals(pixels.length / height, frame.stride());
        byte[] expected = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) expected[i] = (byte) pixels[i];
        assertArrayEquals(expected, frame.pixels());
    }

    @Test
    public void fromFileAndFromEncoded() throws Exception {
        File png = folder.newFile("two.png");
        // A red pixel then a blue one; an RGB PNG decodes to RGB8 bytes 255,0,0,0,0,255.
        Files.write(png.toPath(), encode(BufferedImage.TYPE_INT_RGB, "png", 0xFF0000, 0x0000FF));
        try (SlabFrame frame = SlabFrame.fromFile(png.getPath())) {
            assertFrame(frame, 2, 1, Slab.PIXEL_RGB8, 255, 0, 0, 0, 0, 255);
        }
        // For ARGB 0x80102030 the alpha 0x80 moves to the end as RGBA8: 0x10,0x20,0x30,0x80.
        try (SlabFrame frame = SlabFrame.fromEncoded(encode(BufferedImage.TYPE_INT_ARGB, "png", 0x80102030))) {
            assertFrame(frame, 1, 1, Slab.PIXEL_RGBA8, 0x10, 0x20, 0x30, 0x80);
        }
        // A grayscale PNG comes back as RGB8, with each level repeated three times through gray.
        BufferedImage grey = new BufferedImage(5, 1, BufferedImage.TYPE_BYTE_GRAY);
        grey.getRaster().setPixels(0, 0, 5, 1, new int[] {0, 64, 128, 200, 255});
        try (SlabFrame frame = SlabFrame.fromEncoded(encode(grey, "png"))) {
            assertFrame(frame, 5, 1, Slab.PIXEL_RGB8, gray(0, 64, 128, 200, 255));
        }
        int[] green = new int[8];
        Arrays.fill(green, 0x00FF00);
        // JPEG is lossy, so only the first pixel is checked for strong green; 8 pixels times 3
        // bytes give 24.
        try (SlabFrame frame = SlabFrame.fromEncoded(encode(BufferedImage.TYPE_INT_RGB, "jpg", green))) {
            assertEquals(Slab.PIXEL_RGB8, frame.format());
            byte[] px = frame.pixels();
            assertEquals(24, px.length);
            assertEquals(true, (px[1] & 0xFF) > 200 && (px[0] & 0xFF) < 60 && (px[2] & 0xFF) < 60);
        }
    }

    /**
     * false takes the array path; true copies the bytes into a direct buffer and takes the buffer
     * path, so both paths face the same cases.
     */
    static SlabFrame make(boolean buffer, byte[] pixels, int width, int height, int format, int stride,
            int orientation) throws SlabException {
        if (!buffer) return SlabFrame.fromPixels(pixels, width, height, format, stride, orientation);
        ByteBuffer direct = ByteBuffer.allocateDirect(pixels.length);
        direct.put(pixels);
        return SlabFrame.fromBuffer(direct, width, height, format, stride, orientation);
    }

    @Test
    public void fromPixelsAndFromBufferInEachFormatAndOrientation() throws Exception {
        for (boolean buffer : new boolean[] {false, true}) {
            // The second number in each pair is bytes per pixel.
            int[][] formats = {{Slab.PIXEL_RGB8, 3}, {Slab.PIXEL_BGR8, 3}, {Slab.PIXEL_RGBA8, 4},
                {Slab.PIXEL_BGRA8, 4}, {Slab.PIXEL_GRAY8, 1}};
            for (int[] format : formats) {
                // Rows of two pixels, stored with 3 extra bytes per row; for RGB8 the row is 6
                // bytes, the stride 9 and the padded array 18 bytes, holding 1..12.
                int row = 2 * format[1];
                byte[] padded = new byte[2 * (row + 3)];
                int[] tight = new int[2 * row];
                for (int i = 0; i < tight.length; i++) {
                    tight[i] = i + 1;
                    // Byte i of the packed image goes to row i / row at column i % row of the
                    // padded layout; for RGB8, i = 7 lands at 1 * 9 + 1 = 10.
                    padded[(i / row) * (row + 3) + i % row] = (byte) (i + 1);
                }
                try (SlabFrame frame = make(buffer, padded, 2, 2, format[0], row + 3, 1)) {
                    assertFrame(frame, 2, 2, format[0], tight);
                }
            }
            byte[] gray = {1, 2, 3, 4, 5, 6};
            try (SlabFrame frame = make(buffer, gray, 3, 2, Slab.PIXEL_GRAY8, 3, 1)) {
                assertFrame(frame, 3, 2, Slab.PIXEL_GRAY8, 1, 2, 3, 4, 5, 6);
            }
            // Orientation 3 turns the image 180 degrees, so the bytes come out reversed.
            try (SlabFrame frame = make(buffer, gray, 3, 2, Slab.PIXEL_GRAY8, 3, 3)) {
                assertFrame(frame, 3, 2, Slab.PIXEL_GRAY8, 6, 5, 4, 3, 2, 1);
            }
            // Orientation 6 swaps the size to 2x3 and turns the image clockwise: the first row is
            // the left column read upward, 4 then 1.
            try (SlabFrame frame = make(buffer, gray, 3, 2, Slab.PIXEL_GRAY8, 3, 6)) {
                assertFrame(frame, 2, 3, Slab.PIXEL_GRAY8, 4, 1, 5, 2, 6, 3);
            }
            // Orientation 8 turns it the other way: the first row is the right column read
            // downward, 3 then 6.
            try (SlabFrame frame = make(buffer, gray, 3, 2, Slab.PIXEL_GRAY8, 3, 8)) {
                assertFrame(frame, 2, 3, Slab.PIXEL_GRAY8, 3, 6, 2, 5, 1, 4);
            }
        }
    }

    /**
     * Fills a direct buffer with the values in order.
     */
    static ByteBuffer direct(int... values) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length);
        for (int v : values) buffer.put((byte) v);
        return buffer;
    }

    /**
     * A 2x2 Y plane holding 10,20 and 30,40 in rows of stride 3, with the third byte of each row
     * as padding, plus a single U byte of 128 and a single V byte set to v.
     */
    static SlabFrame yuv(int rotation, int colorSpace, int v) throws SlabException {
        return SlabFrame.fromYuv(direct(10, 20, 0, 30, 40, 0), 3, direct(128), direct(v), 1, 1, 2, 2, colorSpace,
                rotation);
    }

    /**
     * Repeats each level three times to form RGB8 gray pixels; gray(5) gives 5,5,5.
     */
    static int[] gray(int... values) {
        int[] rgb = new int[values.length * 3];
        for (int i = 0; i < rgb.length; i++) rgb[i] = values[i / 3];
        return rgb;
    }

    @Test
    public void fromYuvRotatesAndConverts() throws Exception {
        // Each row holds the rotation and then the expected Y order. With U = V = 128 every pixel
        // is gray at its Y level. 90 is clockwise (30,10,40,20), while -90 matches 270 and 450
        // matches 90.
        int[][] rotations = {{0, 10, 20, 30, 40}, {90, 30, 10, 40, 20}, {180, 40, 30, 20, 10},
            {270, 20, 40, 10, 30}, {-90, 20, 40, 10, 30}, {450, 30, 10, 40, 20}};
        for (int[] r : rotations) {
            try (SlabFrame frame = yuv(r[0], Slab.YUV_BT601_FULL, 128)) {
                assertFrame(frame, 2, 2, Slab.PIXEL_RGB8, gray(r[1], r[2], r[3], r[4]));
            }
        }
        // Y 40, U 128, V 170 through each matrix: expected red and green.
        int[][] matrices = {{Slab.YUV_BT601_FULL, 99, 10}, {Slab.YUV_BT601_VIDEO, 94, 0},
            {Slab.YUV_BT709_VIDEO, 103, 6}, {Slab.YUV_BT709_FULL, 106, 20}};
        // Bytes 9 and 10 are the red and green of the fourth pixel, whose Y is 40; a tolerance of
        // 1 allows for rounding.
        for (int[] m : matrices) {
            try (SlabFrame frame = yuv(0, m[0], 170)) {
                byte[] px = frame.pixels();
                assertEquals(m[1], px[9] & 0xFF, 1);
                assertEquals(m[2], px[10] & 0xFF, 1);
            }
        }
    }

    /**
     * A minimal 2x2 camera image in the given format, with pixel stride 1 on every plane.
     */
    static final class CameraImage extends Image {
        private final int format;

        CameraImage(int format) {
            this.format = format;
        }

        static Plane plane(ByteBuffer buffer, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return 2; }
        @Override public int getHeight() { return 2; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
            // The Y plane holds 10,20,30,40 with row stride 2, and both chroma planes hold only
            // 128, so the result is gray; new buffers are made on each call.
            return new Plane[] {plane(direct(10, 20, 30, 40), 2), plane(direct(128), 1), plane(direct(128), 1)};
        }
    }

    @Test
    public void fromImageReadsTheCameraPlanes() throws Exception {
        // Turning 180 degrees reverses the Y order to 40,30,20,10.
        try (SlabFrame frame = SlabFrame.fromImage(new CameraImage(ImageFormat.YUV_420_888), 180)) {
            assertFrame(frame, 2, 2, Slab.PIXEL_RGB8, gray(40, 30, 20, 10));
        }
    }

    @Test
    public void fromBitmapInBothConfigs() throws Exception {
        // Six opaque colours for a 3x2 bitmap; both configs are expected to give the same RGBA8
        // bytes with alpha 255.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF10208C};
        for (Bitmap.Config config : new Bitmap.Config[] {Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565}) {
            // 0x10208C is exact in RGB_565 too: each channel's low bits repeat its high bits.
            Bitmap bitmap = Bitmap.createBitmap(colors, 3, 2, config);
            try (SlabFrame frame = SlabFrame.fromBitmap(bitmap)) {
                assertFrame(frame, 3, 2, Slab.PIXEL_RGBA8, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255,
                        255, 255, 255, 255, 0, 0, 0, 255, 0x10, 0x20, 0x8C, 255);
            }
        }
    }

    @Test
    public void cropAndWithAlpha() throws Exception {
        SlabFrame source = SlabFrame.fromPixels(new byte[] {1, 2, 3, 4, 5, 6}, 3, 2, Slab.PIXEL_GRAY8, 3, 1);
        // Crop x 1, y 0, width 2, height 2 from the 3x2 source keeps columns 1 and 2: 2,3,5,6. The
        // crops are closed before the source.
        SlabFrame view = source.crop(1, 0, 2, 2);
        assertFrame(view, 2, 2, Slab.PIXEL_GRAY8, 2, 3, 5, 6);
        // The BGR bytes 9,8,7 and 1,2,3 become RGB 7,8,9 and 3,2,1; the mask is the first column
        // of the view (2 and 5), which supplies each pixel's alpha.
        try (SlabFrame color = SlabFrame.fromPixels(new byte[] {9, 8, 7, 1, 2, 3}, 1, 2, Slab.PIXEL_BGR8, 3, 1);
                SlabFrame mask = view.crop(0, 0, 1, 2);
                SlabFrame out = color.withAlpha(mask)) {
            assertFrame(out, 1, 2, Slab.PIXEL_RGBA8, 7, 8, 9, 2, 3, 2, 1, 5);
        }
        view.close();
        source.close();
    }

    /**
     * Runs the call, requires a SlabException and returns its code; the other test classes reuse
     * it.
     */
    static int code(ThrowingRunnable call) {
        return assertThrows(SlabException.class, call::run).code;
    }

    /**
     * Lets the lambdas passed to code throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void errorsAreReported() throws Exception {
        // A missing file gives IO; three arbitrary bytes give IMAGE_UNREADABLE.
        assertEquals(SlabException.IO, code(() -> SlabFrame.fromFile(folder.getRoot() + "/missing.png")));
        assertEquals(SlabException.IMAGE_UNREADABLE, code(() -> SlabFrame.fromEncoded(new byte[] {1, 2, 3})));
        assertEquals(SlabException.INVALID_ARG, code(() -> SlabFrame.fromPixels(new byte[5], 3, 2, 5, 3, 1)));
        assertEquals(SlabException.INVALID_ARG, code(() -> SlabFrame.fromPixels(new byte[12], 2, 2, 1, 5, 1)));
        // Heap buffers from ByteBuffer.allocate are refused with IllegalArgumentException, both
        // here and as the Y plane below.
        assertThrows(IllegalArgumentException.class,
                () -> SlabFrame.fromBuffer(ByteBuffer.allocate(4), 2, 2, Slab.PIXEL_GRAY8, 2, 1));
        assertThrows(IllegalArgumentException.class, () -> SlabFrame.fromYuv(ByteBuffer.allocate(4), 2,
                direct(128), direct(128), 1, 1, 2, 2, Slab.YUV_BT601_FULL, 0));
        // A rotation of 45 degrees is not a multiple of 90 and is refused.
        assertThrows(IllegalArgumentException.class, () -> yuv(45, Slab.YUV_BT601_FULL, 128));
        // A JPEG-format camera image is refused.
        assertThrows(IllegalArgumentException.class, () -> SlabFrame.fromImage(new CameraImage(ImageFormat.JPEG), 0));
        try (SlabFrame frame = SlabFrame.fromPixels(new byte[4], 2, 2, Slab.PIXEL_GRAY8, 2, 1);
                SlabFrame small = SlabFrame.fromPixels(new byte[1], 1, 1, Slab.PIXEL_GRAY8, 1, 1)) {
            // The crop reaches past the 2x2 frame's width, and a 1x1 mask does not match the 2x2
            // frame.
            assertEquals(SlabException.INVALID_ARG, code(() -> frame.crop(1, 1, 2, 1)));
            assertEquals(SlabException.INVALID_ARG, code(() -> frame.withAlpha(small)));
        }
    }
}
