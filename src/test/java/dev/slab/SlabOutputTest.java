/*
 * Tests the decoders on SlabOutput using pass-through models: run writes an input x sized to the
 * values plus the given output and label lines, so the outputs hold the fed values split in order.
 * It covers top-k classification, a shipped colours model, detection boxes with suppression and
 * masks, embeddings and cosine similarity, text-line detection, depth, class and matte maps, and
 * the error codes of misuse. Every run reuses the fixture's session.
 */
package dev.slab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlabOutputTest extends SessionFixture {
    /**
     * Four rows of 8 floats: box corners x1,y1,x2,y2, score, class id, then a landmark pair.
     */
    static final float[] DETECTIONS = {0, 0, 10, 10, .9f, 0, 1, 2, 1, 1, 11, 11, .8f, 0, 3, 4,
        1, 1, 11, 11, .7f, 1, 5, 6, 20, 20, 30, 30, .2f, 0, 7, 8};

    /** Runs an identity model with input x over the values. */
    SlabOutput run(float[] values, String... lines) throws Exception {
        // Puts the input line, sized to the values, ahead of the output and label lines.
        String[] all = new String[lines.length + 1];
        all[0] = "input x f32 " + values.length;
        System.arraycopy(lines, 0, all, 1, lines.length);
        return open(all).run(input.setTensor(0, values));
    }

    /**
     * Returns a followed by b in one new array.
     */
    static float[] concat(float[] a, float[] b) {
        float[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void classification() throws Exception {
        // Outputs y {.1,.7} and z {.2,.9} with labels cat and dog; topK(5) on the first output
        // finds only two classes, with dog at .7 on top.
        try (SlabOutput output = run(new float[] {.1f, .7f, .2f, .9f}, "output y f32 2", "output z f32 2",
                "label cat", "label dog")) {
            List<SlabOutput.Classification> top = output.topK(5);
            assertEquals(2, top.size());
            assertEquals(1, top.get(0).classId);
            assertEquals(.7f, top.get(0).score, 0);
            assertEquals("dog", top.get(0).label);
            assertEquals("cat", top.get(1).label);
            // This variant is expected to give one result scored .2.
            top = output.topK(1, 1, false);
            assertEquals(1, top.size());
            assertEquals(.2f, top.get(0).score, 0);
            assertEquals("dog", output.label(1));
        }
    }

    @Test
    public void shippedColoursModelRanksTheMainColourFirst() throws Exception {
        // Three blue-heavy pixels and one red; the expected score 150 equals the mean of the blue
        // bytes, (200+200+0+200)/4.
        byte[] blueish = {10, 20, (byte) 200, 10, 20, (byte) 200, (byte) 250, 0, 0, 10, 20, (byte) 200};
        try (SlabSession colours = new SlabSession(config, "stubs/models/colors.slab");
                SlabFrame frame = SlabFrame.fromPixels(blueish, 2, 2, Slab.PIXEL_RGB8, 6, 1);
                SlabOutput output = colours.run(input.setFrame(frame))) {
            assertEquals("blue", output.topK(1).get(0).label);
            assertEquals(150, output.topK(1).get(0).score, 1e-4f);
        }
    }

    @Test
    public void detection() throws Exception {
        // Four detections with a 2x2 mask each; indices 8 to 11 belong to the third detection,
        // which holds .9,0,.6,0.
        float[] masks = new float[16];
        masks[8] = .9f;
        masks[10] = .6f;
        try (SlabOutput output = run(concat(DETECTIONS, masks), "output det f32 1 4 8", "output masks f32 1 4 2 2",
                "label cat", "label dog")) {
            // The second row is dropped against the first (same class, IoU 81/119, about .68), the
            // fourth falls under .3, and the third survives because it has another class.
            List<SlabOutput.Box> boxes = output.boxes(.3f, .5f, 10);
            assertEquals(2, boxes.size());
            SlabOutput.Box cat = boxes.get(0), dog = boxes.get(1);
            assertEquals("cat", cat.label);
            assertEquals(.9f, cat.score, 0);
            assertArrayEquals(new float[] {1, 2}, cat.landmarks, 0);
            assertEquals(10, cat.width(), 0);
            assertEquals(10, cat.height(), 0);
            assertEquals("dog", dog.label);
            assertEquals(1, dog.classId);
            try (SlabFrame mask = dog.mask()) {
                // Both nonzero mask values come out as 255 and the zeros as 0.
                SlabFrameTest.assertFrame(mask, 2, 2, Slab.PIXEL_GRAY8, 255, 0, 255, 0);
            }
            // A limit of 1 keeps only the top box.
            assertEquals(1, output.boxes(.3f, .5f, 1).size());
        }
    }

    @Test
    public void embeddings() throws Exception {
        try (SlabOutput first = run(new float[] {3, 4, 0}, "output y f32 3");
                SlabOutput second = session.run(input.setTensor(0, new float[] {4, 3, 0}))) {
            // {3,4,0} has length 5, so it becomes {.6,.8,0}; its cosine with {4,3,0} is 24/25 =
            // .96.
            first.normalizeL2(0);
            assertArrayEquals(new float[] {.6f, .8f, 0}, first.floats(0), 1e-6f);
            assertEquals(.96f, first.cosineSimilarity(second), 1e-6f);
        }
        try (SlabOutput output = run(new float[] {1, 0, 1, 1}, "output y f32 2", "output z f32 2")) {
            // {1,0} against {1,1} gives 1/√2, that is √.5.
            assertEquals(Math.sqrt(.5), output.cosineSimilarity(0, output, 1), 1e-6);
        }
    }

    @Test
    public void textLines() throws Exception {
        // A 4x6 probability map: a .9 block in columns 1 and 2 of rows 0 and 1, a .4 and a .5 in
        // column 5 of rows 1 and 2, and a .7 at the start of row 3.
        float[] map = {0, .9f, .9f, 0, 0, 0, 0, .9f, .9f, 0, 0, .4f, 0, 0, 0, 0, 0, .5f, .7f, 0, 0, 0, 0, 0};
        try (SlabOutput output = run(map, "output map f32 1 4 6")) {
            List<SlabOutput.TextLine> lines = output.textLines();
            assertEquals(2, lines.size());
            // The .9 block covers x 1 to 3 and y 0 to 2, and comes back as the widened box
            // (.25,-.75) to (3.75,2.75).
            assertArrayEquals(new float[] {.25f, -.75f, 3.75f, -.75f, 3.75f, 2.75f, .25f, 2.75f}, lines.get(0).points, 1e-6f);
            assertEquals(.9f, lines.get(0).score, 1e-6f);
            // .8 equals the mean of the two peaks .9 and .7.
            assertEquals(.8f, output.textScore(), 1e-6f);
            // Lower thresholds also take the column-5 pixels, which come back as the exact box
            // (5,1) to (6,3).
            lines = output.textLines(.4f, .35f, 0, 10);
            assertEquals(3, lines.size());
            assertArrayEquals(new float[] {5, 1, 6, 1, 6, 3, 5, 3}, lines.get(1).points, 0);
        }
    }

    @Test
    public void maps() throws Exception {
        // This splits into depth {1,3,5,9}, classes {.1,.9 | .5,.2} and matte {0,.5,1,2}.
        float[] values = {1, 3, 5, 9, .1f, .9f, .5f, .2f, 0, .5f, 1, 2};
        try (SlabOutput output = run(values, "output depth f32 2 2", "output classes f32 1 2 1 2",
                "output matte f32 1 4");
                SlabFrame depth = output.depthMap(); SlabFrame classes = output.classMap(1);
                SlabFrame matte = output.matte(2); SlabFrame scaled = output.toFrame(0, 5, 1)) {
            // Depth is stretched from 1..9 to 0..255: 3 gives 255 * 2/8 ≈ 64, and 5 gives 128.
            SlabFrameTest.assertFrame(depth, 2, 2, Slab.PIXEL_GRAY8, 0, 64, 128, 255);
            // For each pixel the higher class wins: .1 against .5 gives 1, and .9 against .2 gives
            // 0.
            SlabFrameTest.assertFrame(classes, 2, 1, Slab.PIXEL_GRAY8, 1, 0);
            // The matte maps 0..1 to 0..255, with .5 giving 128 and 2 clamped to 255.
            SlabFrameTest.assertFrame(matte, 4, 1, Slab.PIXEL_GRAY8, 0, 128, 255, 255);
            // Mapping 1..5 to 0..255 gives 3 as 128 and clamps 9 to 255.
            SlabFrameTest.assertFrame(scaled, 2, 2, Slab.PIXEL_GRAY8, 0, 128, 255, 255);
            // depthAt takes the column first, returns raw depth values and gives NaN outside the
            // map.
            assertEquals(9, output.depthAt(1, 1), 0);
            assertEquals(5, output.depthAt(0, 1), 0);
            assertTrue(Float.isNaN(output.depthAt(2, 0)));
        }
    }

    @Test
    public void errorsAreReported() throws Exception {
        try (SlabOutput output = run(DETECTIONS, "output det f32 1 4 8")) {
            List<SlabOutput.Box> boxes = output.boxes(.3f, .5f, 10);
            // A model with no mask output gives UNSUPPORTED, while boxes from an earlier decode
            // are refused with INVALID_ARG once boxes or textLines runs again.
            assertEquals(SlabException.UNSUPPORTED, SlabFrameTest.code(() -> boxes.get(0).mask()));
            List<SlabOutput.Box> again = output.boxes(.3f, .5f, 10);
            assertEquals(SlabException.INVALID_ARG, SlabFrameTest.code(() -> boxes.get(0).mask()));
            output.textLines();
            assertEquals(SlabException.INVALID_ARG, SlabFrameTest.code(() -> again.get(0).mask()));
            // An output index past the last is refused, and the message names that tensor.
            SlabException e = assertThrows(SlabException.class, () -> output.classMap(4));
            assertEquals(SlabException.INVALID_ARG, e.code);
            assertTrue(e.getMessage(), e.getMessage().contains("output tensor 4"));
        }
        try (SlabOutput output = run(new float[] {1}, "output y f32 1")) {
            // A single-value output cannot be decoded as boxes or as text lines.
            assertEquals(SlabException.UNSUPPORTED, SlabFrameTest.code(() -> output.boxes(.5f, .5f, 1)));
            assertEquals(SlabException.UNSUPPORTED, SlabFrameTest.code(() -> output.textLines()));
        }
    }
}
