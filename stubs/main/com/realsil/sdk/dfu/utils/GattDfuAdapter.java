// Stand-in for Realtek's DFU library (not served by any registry): the GATT DFU adapter, without
// a chip. It reports on its own worker thread as the library does: STATE_INIT_OK after
// initialize, STATE_PREPARED (or STATE_CONNECT_FAILED when Bluetooth is off) after connectDevice,
// and for startOtaProcedure it reads the firmware file the config names, reporting
// PROGRESS_START_DFU_PROCESS, the progress of the bytes read and PROGRESS_IMAGE_ACTIVE_SUCCESS,
// or onError when the file cannot be read.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GattDfuAdapter extends DfuAdapter {
    private static final int PACKET_SIZE = 2048;
    private static GattDfuAdapter instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile DfuHelperCallback callback;
    private volatile boolean connected;
    private volatile boolean aborted;

    private GattDfuAdapter(Context context) {
    }

    public static synchronized GattDfuAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new GattDfuAdapter(context);
        }
        return instance;
    }

    public boolean initialize(DfuHelperCallback callback) {
        this.callback = callback;
        worker.execute(() -> reportState(STATE_INIT_OK));
        return true;
    }

    /** False when the address is not a Bluetooth address; otherwise the result is reported. */
    public boolean connectDevice(ConnectParams params) {
        // Only the address is checked here: reconnectTimes is never read and no link to the device
        // is made, so STATE_PREPARED follows whenever the phone's adapter is on, while the
        // library's adapter reports it only after connecting and reading the device info.
        if (params == null || !BluetoothAdapter.checkBluetoothAddress(params.getAddress())) {
            return false;
        }
        worker.execute(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            connected = adapter != null && adapter.isEnabled();
            reportState(connected ? STATE_PREPARED : STATE_CONNECT_FAILED);
        });
        return true;
    }

    /** False when no device is connected; otherwise the run is reported. */
    public boolean startOtaProcedure(DfuConfig config) {
        if (!connected || config == null || config.getFilePath() == null) {
            return false;
        }
        aborted = false;
        worker.execute(() -> transfer(new File(config.getFilePath())));
        return true;
    }

    private void transfer(File file) {
        DfuHelperCallback cb = callback;
        if (cb == null) return;
        Throughput throughput = new Throughput();
        cb.onProcessStateChanged(DfuConstants.PROGRESS_START_DFU_PROCESS, throughput);
        long total = file.length();
        long sent = 0;
        try (InputStream in = new FileInputStream(file)) {
            if (total <= 0) throw new IOException("empty image");
            byte[] packet = new byte[PACKET_SIZE];
            int n;
            while ((n = in.read(packet)) != -1) {
                if (aborted) return;
                sent += n;
                cb.onProgressChanged(new DfuProgressInfo(sent, total));
            }
        } catch (IOException e) {
            cb.onError(DfuConstants.ERROR_TYPE_OTA, DfuConstants.ERROR_FILE_INVALID);
            return;
        }
        if (!aborted) {
            cb.onProcessStateChanged(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS, throughput);
        }
    }

    private void reportState(int state) {
        DfuHelperCallback cb = callback;
        if (cb != null) cb.onStateChanged(state);
    }

    public void abort() {
        aborted = true;
    }

    public void disconnect() {
        connected = false;
    }

    public void destroy() {
        synchronized (GattDfuAdapter.class) {
            if (instance == this) instance = null;
        }
        callback = null;
        worker.shutdown();
    }
}
