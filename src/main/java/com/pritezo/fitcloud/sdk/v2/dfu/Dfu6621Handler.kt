/*
 * Runs a 6621 firmware transfer as an Observable. Each subscription starts the shared engine on
 * the file and device, forwards its callbacks as ProgressResults and aborts the engine when
 * disposed. release drops the engine so the next run builds a new one.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.util.download.ProgressResult
import ic6621.dfu.DfuEngine
import io.reactivex.rxjava3.core.Observable
import java.io.File
import timber.log.Timber

/**
 * Updates a 6621 device through the chip's DFU engine: the engine sends the file on its own thread
 * and reports the progress and the end, which are emitted as ProgressResults as on the 8762C path.
 */
internal class Dfu6621Handler(
    private val application: Application,
    private val logEnabled: Boolean
) : DfuExecutor {

    /**
     * Created on the first subscription and kept for later runs until release.
     */
    private var engine: DfuEngine? = null

    override fun startDfu(
        file: File,
        device: BluetoothDevice,
        silentMode: Boolean,
    ): Observable<ProgressResult<Boolean>> {
        return Observable.create { emitter ->
            val dfuEngine = engine ?: DfuEngine(application).also { engine = it }
            // Disposing stops a transfer in progress.
            emitter.setCancellable { dfuEngine.abort() }
            // The create emitter also runs its cancellable after onComplete or an error, so abort
            // is called when a run ends as well.
            dfuEngine.start(device, file, object : DfuEngine.Listener {
                override fun onProgress(progress: Int) {
                    emitter.onNext(ProgressResult(progress))
                }

                override fun onComplete() {
                    // Only the last item carries the result, true for success.
                    emitter.onNext(ProgressResult(100, true))
                    emitter.onComplete()
                }

                override fun onError(code: Int) {
                    if (logEnabled) Timber.tag(TAG).w("onError code:$code")
                    // tryOnError drops the error when the subscriber has already disposed, instead
                    // of routing it to RxJava's global error handler.
                    emitter.tryOnError(FcDfuException.process(code))
                }
            })
        }
    }

    override fun release() {
        engine?.abort()
        engine = null
    }

    /**
     * getDefaultAdapter is null on a phone without Bluetooth, so false means no Bluetooth at all.
     */
    object Availability {
        /**
         * Whether this phone can run a 6621 update: the engine works over the phone's Bluetooth
         * adapter.
         */
        fun checkSupport(): Boolean = BluetoothAdapter.getDefaultAdapter() != null
    }

    companion object {
        private const val TAG = "Fc#DfuProcess6621"
    }
}
