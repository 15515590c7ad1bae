/*
 * Tests how SlabInput and the session's preprocessing settings turn frames, points, batches,
 * tiles, text and tensors into model input. Each test has the fixture write a small model from
 * "input" and "output" lines, and the assertions expect the output values to equal the prepared
 * input. That makes each step's result visible: routing frames to inputs, resizing, colour order
 * and normalization, crops by quad or landmarks, batching, tiling and UTF-8 text.
 */
package dev.slab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlabInputTest extends SessionFixture {
    float[] run() throws SlabException {
        return SlabSessionTest.run(session, input);
    }

    /**
     * A row-major GRAY8 frame whose stride equals its width, at orientation 1.
     */
    static SlabFrame gray(int width, int height, int... values) throws SlabException {
        byte[] pixels = new byte[values.length];
        for (int i = 0; i < values.length; i++) pixels[i] = (byte) values[i];
        return SlabFrame.fromPixels(pixels, width, height, Slab.PIXEL_GRAY8, width, 1);
    }

    /**
     * A 2x2 RGB8 frame: (10,20,30),(40,50,60) on the top row and (70,80,90),(100,110,120) below.
     */
    static SlabFrame rgb() throws SlabException {
        byte[] pixels = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};
        return SlabFrame.fromPixels(pixels, 2, 2, Slab.PIXEL_RGB8, 6, 1);
    }

    @Test
    public void framesFeedTheFirstImageInputAndNamedOnes() throws Exception {
        open("input a f32 1 3 2 2", "input b f32 1 1 2 2", "output y f32 16");
        input.setFrame(rgb()).setFrame("b", gray(2, 2, 1, 2, 3, 4));
        // The unnamed frame goes to the first image input "a" in planar order, all reds
        // 10,40,70,100 and then greens and blues, while "b" gets the gray frame by name; 12 + 4
        // values.
        assertArrayEquals(new float[] {10, 40, 70, 100, 20, 50, 80, 110, 30, 60, 90, 120, 1, 2, 3, 4}, run(), 0);
    }

    @Test
    public void resizeModes() throws Exception {
        open("input a f32 1 1 2 2", "output y f32 4");
        input.setFrame(gray(4, 2, 1, 2, 3, 4, 5, 6, 7, 8));
        // The default resize shrinks 4x2 to 2x2 by taking the second and fourth columns: 2,4 and
        // 6,8.
        assertArrayEquals(new float[] {2, 4, 6, 8}, run(), 0);
        session.setResize(Slab.RESIZE_LETTERBOX, 9);
        // Letterbox keeps the aspect ratio, so the image fills one row and the other row takes the
        // fill value 9.
        assertArrayEquals(new float[] {6, 8, 9, 9}, run(), 0);
        session.setResize(Slab.RESIZE_CENTER_CROP);
        // Center crop keeps the middle two columns: 2,3,6,7.
        assertArrayEquals(new float[] {2, 3, 6, 7}, run(), 0);
    }

    @Test
    public void colourOrderAndNormalization() throws Exception {
        open("input a f32 1 3 1 2", "output y f32 6");
        // The top row of rgb gives (10,20,30),(40,50,60) for the 1x2 three-channel input.
        input.setFrame(rgb().crop(0, 0, 2, 1));
        session.setColorBgr(true);
        // BGR order swaps the channel planes: blue 30,60, then green, then red.
        assertArrayEquals(new float[] {30, 60, 20, 50, 10, 40}, run(), 0);
        // Each value becomes (v * 0.5 - mean) / std per channel; red 40 gives (20 - 1) / 2 = 9.5,
        // and blue 60 gives (30 - 3) / 8 = 3.375.
        session.setColorBgr(false).setNormalization(0.5f, new float[] {1, 2, 3}, new float[] {2, 4, 8});
        assertArrayEquals(new float[] {2, 9.5f, 2, 5.75f, 1.5f, 3.375f}, run(), 0);
    }

    @Test
    public void quadAndLandmarksCropTheFrame() throws Exception {
        open("input a f32 1 1 2 2", "output y f32 4");
        input.setFrame(gray(4, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
        // Five landmark points (x, y) spanning (0,0) to (2,2) crop the top-left 2x2 area: 0,1,4,5.
        input.setLandmarks(new float[] {0, 0, 2, 0, 1, 1, 0, 2, 2, 2});
        assertArrayEquals(new float[] {0, 1, 4, 5}, run(), 0);
        // A quad with corners (2,1) to (4,3) takes precedence over the landmarks, picking rows 1
        // and 2, columns 2 and 3: 6,7,10,11.
        input.setQuad(new float[] {2, 1, 4, 1, 4, 3, 2, 3});
        assertArrayEquals(new float[] {6, 7, 10, 11}, run(), 0);
        // An empty quad clears it, so the landmarks apply again; with both empty, the whole 4x4
        // frame is resized and gives 5,7,13,15.
        input.setQuad(new float[0]);
        assertArrayEquals(new float[] {0, 1, 4, 5}, run(), 0);
        input.setLandmarks(new float[0]);
        assertArrayEquals(new float[] {5, 7, 13, 15}, run(), 0);
    }

    @Test
    public void batchFramesRunOneAfterAnother() throws Exception {
        open("input a f32 1 1 1 2", "output y f32 1 2");
        for (int i = 0; i < 3; i++) input.addBatchFrame(gray(2, 1, 2 * i + 1, 2 * i + 2));
        try (SlabOutput output = session.run(input)) {
            // Three 2x1 frames stack into an output of shape 3x2.
            assertArrayEquals(new long[] {3, 2}, output.shape(0));
            assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, output.floats(0), 0);
        }
        // Five more frames bring the batch to 8, and the ninth is refused as "batch is full".
        for (int i = 3; i < 8; i++) input.addBatchFrame(gray(2, 1, 0, 0));
        SlabException e = assertThrows(SlabException.class, () -> input.addBatchFrame(gray(2, 1, 0, 0)));
        assertEquals("batch is full (error 1)", e.getMessage());
    }

    @Test
    public void tilesRunOneAfterAnother() throws Exception {
        open("input a f32 1 1 1 1", "output y f32 1 1");
        input.setFrame(gray(3, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8)).setImageTiled(true, 2);
        // The 3x3 frame is cut into tiles for the 1x1 input, and the test expects one value per
        // tile: 4,5,7,8.
        assertArrayEquals(new float[] {4, 5, 7, 8}, run(), 0);
    }

    @Test
    public void textFeedsItsUtf8Bytes() throws Exception {
        open("input t u8 5", "output o u8 5");
        try (SlabOutput output = session.run(input.setText("héllo!"))) {
            // "héllo!" is 7 UTF-8 bytes, with é as 195,169, and the five-byte input keeps the
            // first five.
            assertArrayEquals(new byte[] {104, (byte) 195, (byte) 169, 108, 108}, output.bytes(0));
            // Shorter text is padded with zeros, and run with an output given reuses that output.
            assertArrayEquals(new byte[] {104, 105, 0, 0, 0}, session.run(input.setText("hi"), output).bytes(0));
        }
    }

    @Test
    public void sessionSettingsChain() throws Exception {
        open("input t f32 1", "output o f32 1");
        // Each session setter returns the same session, and the tensor still passes through
        // unchanged.
        assertSame(session, session.setWarmup(true).setBatchSize(4).setActivationFp16(true).setContextLength(64));
        input.setTensor(0, new float[] {3});
        assertArrayEquals(new float[] {3}, run(), 0);
    }

    @Test
    public void wrongPointCountsAreRefused() {
        // 6 floats for landmarks and 10 for a quad are refused; the other tests use 10 and 8.
        assertEquals(SlabException.INVALID_ARG,
                assertThrows(SlabException.class, () -> input.setLandmarks(new float[6])).code);
        assertEquals(SlabException.INVALID_ARG,
                assertThrows(SlabException.class, () -> input.setQuad(new float[10])).code);
    }
}
