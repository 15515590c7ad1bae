/*
 * Checked exception for slab failures, holding a numeric category code from the constants below
 * and an optional native license reason.
 */
package dev.slab;

/** Error raised by any slab API, carrying the error code and a message. */
public class SlabException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int INVALID_ARG = 1;
    public static final int IO = 2;
    public static final int MODEL_INVALID = 3;
    public static final int IMAGE_UNREADABLE = 4;
    public static final int IMAGE_UNSUPPORTED = 5;
    public static final int CONTEXT_OVERFLOW = 6;
    public static final int OUT_OF_MEMORY = 7;
    public static final int GPU_UNAVAILABLE = 8;
    public static final int BUSY = 9;
    public static final int CANCELLED = 10;
    public static final int NUMERICAL = 11;
    public static final int UNSUPPORTED = 12;
    public static final int VERIFY = 13;
    public static final int INTERNAL = 14;
    public static final int LICENSE = 15;
    /** The runtime refused to unlock (e.g. Slab.bind or SlabConfig.setRuntimeLicense). */
    public static final int RUNTIME_LICENSE = 16;

    /**
     * One of the constants above, or whatever code a frame's native error getter returned in
     * SlabFrame.check.
     */
    public final int code;
    /** Native reason code reported with the failure; 0 when none was given. */
    public final int licenseReason;

    public SlabException(int code, String message) {
        // Defaults licenseReason to 0.
        this(code, message, 0);
    }

    public SlabException(int code, String message, int licenseReason) {
        // Appends the code to the message, so message "bad header" with code 4 reads "bad header
        // (error 4)".
        super(message + " (error " + code + ")");
        this.code = code;
        this.licenseReason = licenseReason;
    }
}
