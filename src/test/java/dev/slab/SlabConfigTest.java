/*
 * Tests the static Slab helpers and SlabConfig under the test runtime. It covers the version
 * string, a refused bind that carries a licence reason, backend names, chained setters with
 * backend probing, rejected runtime licences and the empty state left after clearing them, refused
 * unlock keys, and a closed config.
 */
package dev.slab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlabConfigTest {
    @Test
    public void versionComesFromTheRuntime() {
        // An exact match, so a change in the runtime's version string must be mirrored here.
        assertEquals("0.1.0-standin", Slab.version());
    }

    @Test
    public void bindIsRefusedWithTheRuntimeReason() {
        // Binding to the Robolectric application fails with RUNTIME_LICENSE and licence reason 1.
        SlabException e = assertThrows(SlabException.class, () -> Slab.bind(RuntimeEnvironment.getApplication()));
        assertEquals(SlabException.RUNTIME_LICENSE, e.code);
        assertEquals(1, e.licenseReason);
    }

    @Test
    public void backendNames() {
        assertEquals("AUTO", Slab.backendName(Slab.BACKEND_AUTO));
        assertEquals("CPU", Slab.backendName(Slab.BACKEND_CPU));
        assertEquals("GPU", Slab.backendName(Slab.BACKEND_GPU));
        assertEquals("NPU", Slab.backendName(Slab.BACKEND_NPU));
        // An unknown backend value maps to "NONE" rather than throwing.
        assertEquals("NONE", Slab.backendName(7));
    }

    @Test
    public void settersChainAndProbeReportsBackends() {
        try (SlabConfig config = new SlabConfig()) {
            // Each setter returns the same config, so the calls chain; under the test runtime
            // probe reports CPU as usable and GPU as not.
            assertSame(config, config.setModelsDir("/models").setCacheDir("/cache").setSkelDir("/skel")
                    .setBackend(Slab.BACKEND_CPU).setThreads(2).setVerifyWeights(true));
            assertTrue(config.probe(Slab.BACKEND_CPU));
            assertFalse(config.probe(Slab.BACKEND_GPU));
        }
    }

    @Test
    public void runtimeLicenceIsRefusedWithItsReason() {
        try (SlabConfig config = new SlabConfig()) {
            // Padded text that is not JSON gives reason 1, and the message ends with the numeric
            // error code in parentheses.
            SlabException e = assertThrows(SlabException.class, () -> config.setRuntimeLicense("  not json\n"));
            assertEquals(SlabException.RUNTIME_LICENSE, e.code);
            assertEquals(1, e.licenseReason);
            assertEquals("licence text is empty or not JSON (error 16)", e.getMessage());
            // Well-formed JSON with no known issuer gives reason 2, and licenseErrorMessage keeps
            // that text until the licence is cleared.
            e = assertThrows(SlabException.class, () -> config.setRuntimeLicense("{\"id\":\"x\"}\n"));
            assertEquals(2, e.licenseReason);
            assertEquals("licence is not signed by a known issuer", config.licenseErrorMessage());
            // After clearing, the numeric fields are summed and the string fields joined, so one
            // assertion each covers them.
            config.clearRuntimeLicense();
            assertEquals("", config.licenseErrorMessage());
            assertEquals(0, config.licenseStatus());
            assertEquals(0L, config.licenseExpiresAt() + config.licenseSecondsLeft() + config.licenseNotBefore()
                    + config.licenseIssuedAt() + config.licenseKind() + config.licenseFeatures());
            assertEquals("", config.licenseId() + config.licenseIntegratorId() + config.licenseClientId());
        }
    }

    @Test
    public void unlockKeysAreRefused() {
        try (SlabConfig config = new SlabConfig()) {
            // Keys of 16 and 32 bytes are both refused with LICENSE.
            assertEquals(SlabException.LICENSE,
                    assertThrows(SlabException.class, () -> config.setUnlockKey(new byte[16], 1)).code);
            assertEquals(SlabException.LICENSE,
                    assertThrows(SlabException.class, () -> config.setUnlockKey(new byte[32], 1)).code);
            // Only the exception type is checked for the hex key and the model licence token.
            assertThrows(SlabException.class, () -> config.setUnlockKeyHex("00ff", 1));
            assertThrows(SlabException.class, () -> config.setModelLicenseToken("{}"));
            // Clearing a key that was never accepted is expected not to throw.
            config.clearUnlockKey();
        }
    }

    @Test
    public void closedConfigThrows() {
        SlabConfig config = new SlabConfig();
        config.close();
        // A second close is allowed; after close, setters throw IllegalStateException.
        config.close();
        assertThrows(IllegalStateException.class, () -> config.setThreads(1));
    }
}
