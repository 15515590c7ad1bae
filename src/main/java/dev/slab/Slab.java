/*
 * Collects the integer constants shared across the API together with two small helpers, and holds
 * no state.
 */
package dev.slab;

import android.content.Context;

/** Library-wide constants and helpers. */
public final class Slab {
    /**
     * Values accepted by SlabConfig.setBackend and probe, and named by backendName.
     */
    public static final int BACKEND_AUTO = 0;
    public static final int BACKEND_CPU = 1;
    public static final int BACKEND_GPU = 2;
    public static final int BACKEND_NPU = 3;

    /**
     * The values skip 4; no constant is defined for it.
     */
    public static final int DTYPE_F16 = 1;
    public static final int DTYPE_F32 = 2;
    public static final int DTYPE_I64 = 3;
    public static final int DTYPE_U8 = 5;

    /**
     * fromBitmap always uses PIXEL_RGBA8 from this set.
     */
    public static final int PIXEL_RGB8 = 1;
    public static final int PIXEL_BGR8 = 2;
    public static final int PIXEL_RGBA8 = 3;
    public static final int PIXEL_BGRA8 = 4;
    public static final int PIXEL_GRAY8 = 5;
    public static final int PIXEL_YUV420 = 6;

    /** Matrix for YUV frame conversion (see {@link SlabFrame#fromYuv}). */
    public static final int YUV_BT601_FULL = 0;
    /**
     * These are the colorSpace choices for SlabFrame.fromYuv; fromImage always uses
     * YUV_BT601_FULL.
     */
    public static final int YUV_BT601_VIDEO = 1;
    public static final int YUV_BT709_VIDEO = 2;
    public static final int YUV_BT709_FULL = 3;

    public static final int RESIZE_STRETCH = 0;
    public static final int RESIZE_LETTERBOX = 1;
    public static final int RESIZE_CENTER_CROP = 2;

    public static final int FINISH_NONE = 0;
    public static final int FINISH_EOS = 1;
    public static final int FINISH_STOP = 2;
    public static final int FINISH_LENGTH = 3;
    public static final int FINISH_CANCELLED = 4;

    private Slab() {
    }

    /** Slab runtime version. */
    public static String version() {
        return Text.decode(Native.version());
    }

    /** Binds Slab to this app; throws if the native runtime refuses. */
    public static void bind(Context context) throws SlabException {
        // Passes the application-level context rather than the one given, so a short-lived context
        // such as an Activity is not what reaches native code.
        int status = Native.bindAndroid(context.getApplicationContext());
        // Only 0 counts as bound; any other status becomes the exception's licenseReason under
        // code RUNTIME_LICENSE.
        if (status != 0) {
            throw new SlabException(SlabException.RUNTIME_LICENSE, "Could not bind Slab to this app", status);
        }
    }

    /** Backend enum to a readable name, for reports. */
    public static String backendName(int backend) {
        switch (backend) {
            case BACKEND_AUTO:
                return "AUTO";
            case BACKEND_CPU:
                return "CPU";
            case BACKEND_GPU:
                return "GPU";
            case BACKEND_NPU:
                return "NPU";
            default:
                // Any value outside 0..3, such as 7, yields NONE instead of throwing.
                return "NONE";
        }
    }
}
