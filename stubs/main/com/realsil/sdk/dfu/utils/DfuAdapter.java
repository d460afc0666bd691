// Stand-in for Realtek's DFU library (not served by any registry): the adapter states and the
// listener through which an adapter reports an OTA run.
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

public abstract class DfuAdapter {
    /** initialize() finished: connect now. */
    public static final int STATE_INIT_OK = 258;
    /** Connected and the device info read: the OTA procedure may start. */
    public static final int STATE_PREPARED = 527;
    public static final int STATE_DISCONNECTED = 4097;
    public static final int STATE_CONNECT_FAILED = 4098;

    /** Listener with no-op methods; override the ones needed. */
    public abstract static class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onProcessStateChanged(int processState, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {
        }

        public void onError(int type, int code) {
        }
    }
}
