// Stand-in for Realtek's DFU library (not served by any registry): the process states and work
// modes that this SDK and the stand-in adapter use.
package com.realsil.sdk.dfu;

public final class DfuConstants {
    /** The OTA procedure has started (DfuHelperCallback.onProcessStateChanged). */
    public static final int PROGRESS_START_DFU_PROCESS = 521;
    /** The image was transferred and activated; the device reboots into it. */
    public static final int PROGRESS_IMAGE_ACTIVE_SUCCESS = 258;

    public static final int OTA_MODE_NORMAL_FUNCTION = 0;
    public static final int OTA_MODE_SILENT_FUNCTION = 16;

    /** onError type for failures of the OTA procedure. */
    public static final int ERROR_TYPE_OTA = 1;
    /** onError code: the image file cannot be read or is empty. */
    public static final int ERROR_FILE_INVALID = 4097;

    private DfuConstants() {
    }
}
