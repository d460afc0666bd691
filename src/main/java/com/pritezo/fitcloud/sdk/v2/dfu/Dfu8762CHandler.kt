/*
 * Drives an 8762C update whose steps alternate between this class and DfuProgressCallback.
 * Subscribing initializes the adapter with the callback, and the callback calls back into
 * connectDevice and startOtaProcedure as the adapter's state advances. The adapter and the run's
 * config live in fields so those later calls and release can reach them.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.util.download.ProgressResult
import com.realsil.sdk.dfu.DfuConstants
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.GattDfuAdapter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Updates an 8762C device through the Realtek GATT DFU adapter. The run goes: initialize ->
 * STATE_INIT_OK -> connectDevice -> STATE_PREPARED -> startOtaProcedure ->
 * progress -> image active; DfuProgressCallback turns these into the emitted ProgressResults.
 */
internal class Dfu8762CHandler(private val application: Application) : DfuExecutor {

    /**
     * Set on each subscription and cleared by release; connectDevice and startOtaProcedure give up
     * while it is null.
     */
    private var dfuAdapter: GattDfuAdapter? = null

    /** The settings of the run being connected, set by connectDevice. */
    @Volatile
    private var dfuConfig: DfuConfig? = null

    override fun startDfu(
        file: File,
        device: BluetoothDevice,
        silentMode: Boolean,
    ): Observable<ProgressResult<Boolean>> {
        return Observable.create { emitter ->
            val adapter = GattDfuAdapter.getInstance(application)
            dfuAdapter = adapter
            // Disposing stops a transfer in progress.
            emitter.setCancellable { adapter.abort() }
            // The callback gets this handler, the run's arguments, the emitter and a fresh IntRef
            // per subscription, so runs never share that IntRef.
            adapter.initialize(DfuProgressCallback(this, file, device, silentMode, emitter, Ref.IntRef()))
        }
    }

    /**
     * Connects the adapter to device for an update with file; false when the adapter refuses.
     */
    fun connectDevice(file: File, device: BluetoothDevice, silentMode: Boolean): Boolean {
        val adapter = dfuAdapter ?: return false
        // The config is stored before connecting because startOtaProcedure, called by the callback
        // once the device is prepared, reads it from here.
        dfuConfig = DefaultDfuConfig().apply {
            address = device.address
            filePath = file.path
            otaWorkMode = if (silentMode) DfuConstants.OTA_MODE_SILENT_FUNCTION else DfuConstants.OTA_MODE_NORMAL_FUNCTION
        }
        // The Boolean only says whether the adapter accepted the request; the outcome arrives
        // later through the callback's state changes.
        return adapter.connectDevice(ConnectParams.Builder().address(device.address).reconnectTimes(RECONNECT_TIMES).build())
    }

    /**
     * Starts the OTA procedure on the prepared device; ends emitter with an error when it cannot.
     */
    fun startOtaProcedure(emitter: ObservableEmitter<ProgressResult<Boolean>>) {
        val config = dfuConfig
        val adapter = dfuAdapter
        // A missing config, a missing adapter or a refusal all end the run with ERROR_START_FAIL;
        // tryOnError ignores it once the subscriber is gone.
        if (config == null || adapter == null || !adapter.startOtaProcedure(config)) {
            Timber.tag(TAG).w("startOtaProcedure fail")
            emitter.tryOnError(FcDfuException.process(ERROR_START_FAIL))
        }
    }

    override fun release() {
        // The transfer is stopped before the link is dropped and the adapter destroyed.
        dfuAdapter?.let {
            it.abort()
            it.disconnect()
            it.destroy()
        }
        // After this, connectDevice returns false until a new subscription fetches the adapter
        // again.
        dfuAdapter = null
    }

    companion object {
        private const val TAG = "Fc#DfuProcess8762C"
        private const val RECONNECT_TIMES = 3

        /** The OTA procedure could not be started (next to 2147483645 and 2147483646 in DfuProgressCallback). */
        private const val ERROR_START_FAIL = 2147483647

        /**
         * Whether this phone can run an 8762C update: the Realtek adapter works over Bluetooth LE.
         */
        fun checkSupport(context: Context, logEnabled: Boolean): Boolean {
            // Only the LE feature is checked; permissions and whether Bluetooth is switched on are
            // not.
            val supported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            if (logEnabled) Timber.tag(TAG).i("checkSupport:$supported")
            return supported
        }
    }
}
