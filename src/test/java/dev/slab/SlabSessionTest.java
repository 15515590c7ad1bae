/*
 * Tests SlabSession against small text models written into a temporary folder, through its whole
 * life: inspecting, opening, unloading and reloading, choosing a backend, licence checks, running
 * typed tensors and reporting errors. Each test writes model files with model(), which adds the
 * header line, then opens them through a SlabConfig and SlabSession closed by try-with-resources.
 * Expected error codes are read through the code() helper, and run() returns the first output as
 * floats. Under Robolectric only the CPU backend is available, so every successful run reports
 * BACKEND_CPU.
 */
package dev.slab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlabSessionTest {
    /**
     * A two-by-two dense layer, read row by row: with x = {1, 2} it gives 1·1 + 2·2 + 0.5 = 5.5
     * and 3·1 + 4·2 − 0.5 = 10.5, the result asserted in the other tests. The two label lines
     * become labels() in order, and the meta line maps "author" to the rest of the line, "the
     * tests".
     */
    static final String[] DENSE = {"# y = W x + b", "input x f32 1 2", "output y f32 1 2", "weights 1 2 3 4",
        "bias 0.5 -0.5", "label first", "label second", "meta author the tests"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a model file of the given lines after the first one. */
    static String write(File file, String... lines) throws Exception {
        Files.write(file.toPath(), ("slab 1\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    String model(String name, String... lines) throws Exception {
        return write(new File(folder.getRoot(), name), lines);
    }

    /**
     * Delegates to SlabFrameTest.code, so both test classes read the error code of a failing call
     * the same way.
     */
    static int code(SlabFrameTest.ThrowingRunnable call) {
        return SlabFrameTest.code(call);
    }

    static float[] run(SlabSession session, SlabInput input) throws SlabException {
        // The output is closed as soon as its first tensor has been copied out as floats.
        try (SlabOutput output = session.run(input)) {
            return output.floats(0);
        }
    }

    @Test
    public void opensByPathAndByModelsDir() throws Exception {
        String path = model("dense.slab", DENSE);
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config, path)) {
            assertEquals(Slab.BACKEND_CPU, session.activeBackend());
        }
        // Once a models directory is set, open() takes a bare file name and looks for it in that
        // directory.
        try (SlabConfig config = new SlabConfig().setModelsDir(folder.getRoot().getPath());
                SlabSession session = new SlabSession(config)) {
            session.open("dense.slab");
            assertEquals(Arrays.asList("first", "second"), session.labels());
        }
    }

    @Test
    public void inspectDescribesTheModel() throws Exception {
        String path = model("dense.slab", DENSE);
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config)) {
            // inspect() reads the description of the model without loading it, so activeBackend()
            // stays −1 at the end of this test.
            session.inspect(path);
            List<SlabSession.TensorInfo> inputs = session.inputs();
            assertEquals(1, inputs.size());
            assertEquals("x", inputs.get(0).name);
            assertEquals(Slab.DTYPE_F32, inputs.get(0).dtype);
            assertArrayEquals(new long[] {1, 2}, inputs.get(0).shape);
            assertEquals("y", session.outputs().get(0).name);
            assertEquals(Arrays.asList("first", "second"), session.labels());
            assertEquals("the tests", session.meta("author"));
            assertNull(session.meta("licence"));
            assertFalse(session.isProtected());
            assertFalse(session.isGenerative());
            // The expected value is written as 4 × (4 + 2 + 2 + 2) = 40, which fits four-byte f32
            // elements over the four weights, two biases and the two-element input and output.
            assertEquals(4 * (4 + 2 + 2 + 2), session.estimatedMemoryBytes());
            assertEquals(-1, session.activeBackend());
        }
    }

    @Test
    public void backendsUnloadAndReload() throws Exception {
        String path = model("dense.slab", DENSE);
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config)) {
            // Under Robolectric, AUTO and CPU report no problem, while GPU and NPU each report a
            // reason.
            assertNull(session.backendProblem(Slab.BACKEND_AUTO));
            assertNull(session.backendProblem(Slab.BACKEND_CPU));
            assertNotNull(session.backendProblem(Slab.BACKEND_GPU));
            assertNotNull(session.backendProblem(Slab.BACKEND_NPU));
            assertEquals(-1, session.activeBackend());
            session.open(path);
            // unload() drops the loaded model but keeps its path; running before reload() fails
            // with INVALID_ARG, and reload() then gives the same 5.5, 10.5 result as before.
            session.unload();
            assertEquals(-1, session.activeBackend());
            try (SlabInput input = new SlabInput().setTensor(0, new float[] {1, 2})) {
                assertEquals(SlabException.INVALID_ARG, code(() -> session.run(input)));
                session.reload();
                assertEquals(Slab.BACKEND_CPU, session.activeBackend());
                assertArrayEquals(new float[] {5.5f, 10.5f}, run(session, input), 0);
            }
        }
    }

    @Test
    public void gpuBackendAndNanWeightsAreRefused() throws Exception {
        String path = model("dense.slab", DENSE);
        String nan = model("nan.slab", "input x f32 2", "output y f32 1", "weights 1 nan");
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config)) {
            session.setBackend(Slab.BACKEND_GPU);
            // Asking for the GPU is not downgraded to CPU: open() fails with GPU_UNAVAILABLE.
            assertEquals(SlabException.GPU_UNAVAILABLE, code(() -> session.open(path)));
        }
        try (SlabConfig config = new SlabConfig()) {
            // The NaN weight loads without error while verification is off. The config is read
            // each time a session is built, so turning verification on afterwards makes the next
            // constructor fail with VERIFY.
            new SlabSession(config, nan).close();
            config.setVerifyWeights(true);
            assertEquals(SlabException.VERIFY, code(() -> new SlabSession(config, nan)));
        }
    }

    @Test
    public void protectedModelsStayLocked() throws Exception {
        String path = model("locked.slab", "protected", "input x f32 1", "output y f32 1");
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config)) {
            // The "protected" line can still be inspected, but loading the model, whether by
            // open() or by the constructor, fails with LICENSE.
            session.inspect(path);
            assertTrue(session.isProtected());
            assertEquals(SlabException.LICENSE, code(() -> session.open(path)));
            assertThrows(SlabException.class, () -> config.setUnlockKey(new byte[32], 2));
            assertEquals(SlabException.LICENSE, code(() -> new SlabSession(config, path)));
            SlabException e = assertThrows(SlabException.class, () -> session.setRuntimeLicense("{\"id\":1}"));
            assertEquals(SlabException.RUNTIME_LICENSE, e.code);
            assertEquals(2, e.licenseReason);
            assertEquals(0, session.licenseStatus());
            // Every licence getter stays at zero after the failed runtime licence, so their sum is
            // checked in a single assertion.
            assertEquals(0L, session.licenseExpiresAt() + session.licenseSecondsLeft() + session.licenseNotBefore()
                    + session.licenseIssuedAt() + session.licenseKind() + session.licenseFeatures());
            assertEquals("", session.licenseId());
        }
    }

    @Test
    public void runsTensorsOfEachType() throws Exception {
        String dense = model("dense.slab", DENSE);
        // This model passes its inputs through: output p is a as f32, q is b[0] read unsigned, r
        // is b[1], and s is c kept as f16.
        String identity = model("identity.slab", "input a i64 2", "input b u8 2", "input c f16 1",
                "output p f32 2", "output q i64 1", "output r u8 1", "output s f16 1");
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config, dense);
                SlabInput input = new SlabInput()) {
            assertArrayEquals(new float[] {5.5f, 10.5f}, run(session, input.setTensor("x", new float[] {1, 2})), 0);
            session.open(identity);
            // Inputs can be set by index or by name in the same chain. The byte 200 is stored as
            // −56 but comes back as 200, because u8 is read unsigned.
            input.clear().setTensor(0, new long[] {7, -3}).setTensor("b", new byte[] {(byte) 200, 5})
                    .setTensorF16("c", new short[] {0x3E00});
            try (SlabOutput output = session.run(input)) {
                assertEquals(4, output.tensorCount());
                assertEquals(Slab.DTYPE_F32, output.dtype(0));
                assertArrayEquals(new long[] {2}, output.shape(0));
                assertArrayEquals(new float[] {7, -3}, output.floats(0), 0);
                assertArrayEquals(new long[] {200}, output.longs(1));
                assertArrayEquals(new byte[] {5}, output.bytes(2));
                assertEquals(Slab.DTYPE_F16, output.dtype(3));
                // Under IEEE 754 half precision, the bits 0x3E00 have sign 0, exponent 15 (2⁰
                // after the bias) and fraction 0.5, which is why floats(3) gives 1.5.
                assertArrayEquals(new float[] {1.5f}, output.floats(3), 0);
                assertTrue(output.latencyMs() >= 0);
                assertEquals(Slab.BACKEND_CPU, output.backendUsed());
                input.setTensor(1, new byte[] {1, 2});
                // run(input, output) refills and returns the output object it is given; with b =
                // {1, 2}, output r becomes 2.
                assertArrayEquals(new byte[] {2}, session.run(input, output).bytes(2));
            }
            input.clear();
            // An input with no tensors set is rejected with INVALID_ARG.
            assertEquals(SlabException.INVALID_ARG, code(() -> session.run(input)));
        }
    }

    @Test
    public void errorsAreReported() throws Exception {
        String dense = model("dense.slab", DENSE);
        String bad = model("bad.slab", "input x f32 2", "outptu y f32 2");
        try (SlabConfig config = new SlabConfig(); SlabSession session = new SlabSession(config);
                SlabInput input = new SlabInput()) {
            assertEquals(SlabException.IO, code(() -> session.open(folder.getRoot() + "/none.slab")));
            SlabException e = assertThrows(SlabException.class, () -> new SlabSession(config, bad));
            assertEquals(SlabException.MODEL_INVALID, e.code);
            // The message gives the line number from the file, header included.
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
            // setTensor fails at once, before any model is opened, and the message names the input
            // by index or by name as it was given.
            assertTrue(assertThrows(SlabException.class, () -> input.setTensor(3, new float[0]))
                    .getMessage().contains("input 3"));
            assertTrue(assertThrows(SlabException.class, () -> input.setTensor("x", new long[0]))
                    .getMessage().contains("input x"));
            session.open(dense);
            // Three floats do not fit the 1×2 shape of x. This is found only at run time, as
            // INVALID_ARG with x named in the message.
            input.setTensor(0, new float[] {1, 2, 3});
            e = assertThrows(SlabException.class, () -> session.run(input));
            assertEquals(SlabException.INVALID_ARG, e.code);
            assertTrue(e.getMessage(), e.getMessage().contains("input x"));
        }
    }
}
