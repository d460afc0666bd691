/*
 * Translates callbacks from a Realsil DfuAdapter into an RxJava progress stream. Adapter states
 * drive the connection sequence through Dfu8762CHandler: STATE_INIT_OK calls connectDevice, and
 * STATE_PREPARED later starts the OTA procedure after a delay. Process states mark the start at 0
 * and the finish at 100. Progress changes emit the values in between, and adapter errors or
 * disconnects end the stream with an FcDfuException.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothDevice

import com.realsil.sdk.dfu.DfuConstants
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.util.download.ProgressResult

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File

import kotlin.jvm.internal.Ref

import timber.log.Timber

/**
 * Maps DFU adapter callbacks onto one emitter. lastProgress holds the last emitted progress, so
 * repeated progress values are dropped across calls.
 */
internal class DfuProgressCallback(
    private val handler: Dfu8762CHandler,
    private val file: File,
    private val device: BluetoothDevice,
    private val silentMode: Boolean,
    private val emitter: ObservableEmitter<ProgressResult<Boolean>>,
    private val lastProgress: Ref.IntRef
) : DfuAdapter.DfuHelperCallback() {

    override fun onStateChanged(state: Int) {
        Timber.tag("Fc#DfuProcess8762C").i("onStateChanged:$state")
        when (state) {
            DfuAdapter.STATE_DISCONNECTED, DfuAdapter.STATE_CONNECT_FAILED -> {
                // tryOnError does nothing if the emitter is already terminated or disposed, so a
                // disconnect after completion does not throw.
                emitter.tryOnError(FcDfuException.process(2147483645))
            }
            DfuAdapter.STATE_PREPARED -> {
                // The start sleeps, so it runs on the io scheduler instead of blocking the
                // callback thread. Its failures are swallowed.
                @Suppress("CheckResult")
                Completable.fromAction {
                    startOtaAfterDelay(emitter, handler)
                }
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe()
            }
            DfuAdapter.STATE_INIT_OK -> {
                // A false result ends the stream with an error, while a true result waits for
                // STATE_PREPARED to start the OTA.
                if (!handler.connectDevice(file, device, silentMode)) {
                    Timber.tag("Fc#DfuProcess8762C").w("dfuAdapter connectDevice fail")
                    emitter.tryOnError(FcDfuException.process(2147483646))
                }
            }
        }
    }

    override fun onProcessStateChanged(processState: Int, throughput: Throughput?) {
        Timber.tag("Fc#DfuProcess8762C").w("onProcessStateChanged: $processState")
        when (processState) {
            DfuConstants.PROGRESS_START_DFU_PROCESS -> {
                emitter.onNext(ProgressResult(0))
            }
            DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS -> {
                // The success value of 100 comes before completion, so subscribers see the result
                // before the stream ends.
                emitter.onNext(ProgressResult(100, true))
                emitter.onComplete()
            }
        }
    }

    override fun onProgressChanged(progressInfo: DfuProgressInfo?) {
        progressInfo ?: return
        val progress = progressInfo.progress
        // Example: if the adapter reports 40, 40, 41, the second 40 equals lastProgress and is
        // skipped, so only 40 and 41 are emitted.
        if (lastProgress.element == progress) return
        Timber.tag("Fc#DfuProcess8762C").w("onProcessStateChanged: $progress")
        lastProgress.element = progress
        emitter.onNext(ProgressResult(progress))
    }

    override fun onError(type: Int, code: Int) {
        Timber.tag("Fc#DfuProcess8762C").w("onError type:$type code:$code")
        // Only the adapter's code is passed into the exception, and the error type is just logged.
        emitter.tryOnError(FcDfuException.process(code))
    }

    companion object {
        /**
         * Runs on an io worker thread, so the 2000 ms sleep blocks only that thread.
         * handler.startOtaProcedure receives the same emitter this callback uses.
         */
        private fun startOtaAfterDelay(
            emitter: ObservableEmitter<ProgressResult<Boolean>>,
            handler: Dfu8762CHandler
        ) {
            // Start after a delay unless the subscriber is gone.
            Thread.sleep(2000)
            if (!emitter.isDisposed) {
                handler.startOtaProcedure(emitter)
            }
        }
    }
}
