/*
 * Runs a firmware or resource update over Bluetooth on the connected device and publishes its
 * progress. start checks the adapter and the device's IC type to choose a DfuMode and a silent
 * flag. It then builds one chain: an optional HTTP download, file preparation, DFU preparation
 * that yields a BluetoothDevice, and finally the transfer by a DfuExecutor. Each stage pushes a
 * StateProgress into a shared BehaviorSubject, and the connector is disconnected before the
 * transfer and reconnected afterwards. The cached executor stays alive until release is called or
 * a different mode replaces it.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.net.Uri
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.util.download.FileDownloadException
import com.pritezo.fitcloud.sdk.util.download.FileDownloader
import com.pritezo.fitcloud.sdk.util.mapError
import com.pritezo.fitcloud.sdk.v2.FcDeviceConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File
import java.util.concurrent.TimeUnit
import timber.log.Timber

class FcDfuManager internal constructor(
    internal val core: FcCore,
    internal val connector: FcDeviceConnector,
    internal val logEnabled: Boolean,
    private val fileDir: File?,
    private var fileDownloader: FileDownloader? = null,
    private val filePrepareHandler: DfuFileProvider? = null,
    private val dfuPrepareHandler: DfuPrepareHandler? = null
) {
    internal val application = core.application

    /**
     * Being a BehaviorSubject, it hands every new observer the latest state at once; it starts at
     * NONE with progress -1.
     */
    private val stateProgressSubject = BehaviorSubject.createDefault(StateProgress(DfuState.NONE))
    fun observerStateProgress(): Observable<StateProgress> {
        return stateProgressSubject
    }

    @SuppressLint("CheckResult")
    fun start(
        dfuType: DfuType,
        uri: Uri,
        binFlag: Byte,
        downloadEveryTime: Boolean = true
    ): Completable {
        Timber.tag(TAG).i("start dfuType:$dfuType uri:$uri binFlag:$binFlag downloadEveryTime:$downloadEveryTime")

        if (!core.environmentHelper.hasAdapter()) {
            // 1: Bluetooth unsupported
            return Completable.error(FcDfuException.environment(1))
        }
        if (!core.environmentHelper.isAdapterEnabled()) {
            // 2: Bluetooth disabled
            return Completable.error(FcDfuException.environment(2))
        }
        // The IC type reported in the cached device config decides the DfuMode; any IC other than
        // the two handled fails with mode error 4.
        val deviceInfo = connector.configFeature().deviceInfo
        val dfuMode: DfuMode
        val silentMode: Boolean
        when (deviceInfo.getIcType()) {
            FcDeviceInfo.IcType.IC_8762C -> {
                if (!Dfu8762CHandler.checkSupport(application, logEnabled)) {
                    // 4: DFU mode unsupported
                    return Completable.error(FcDfuException.mode(4))
                }
                dfuMode = DfuMode.MODE_8762C
                when (dfuType) {
                    // On 8762C, firmware is sent in silent mode only if the device supports
                    // DFU_FIRMWARE_SILENT; other resource types always use it.
                    DfuType.FIRMWARE -> silentMode = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.DFU_FIRMWARE_SILENT)
                    else -> silentMode = true
                }
            }
            FcDeviceInfo.IcType.IC_6621 -> {
                // The 6621 path also rejects GAME and SPORT packages and never uses silent mode.
                if (!Dfu6621Handler.Availability.checkSupport() || dfuType == DfuType.GAME || dfuType == DfuType.SPORT) {
                    return Completable.error(FcDfuException.mode(4))
                }
                dfuMode = DfuMode.MODE_6621
                silentMode = false
            }
            else -> {
                return Completable.error(FcDfuException.mode(4))
            }
        }

        // Resolving the executor here, at build time, means a cached executor of the other mode is
        // released as soon as start is called, before anyone subscribes.
        getDfuHandler(dfuMode)

        // Only http and https URIs are downloaded; a URI with any other scheme goes straight to
        // file preparation.
        val single: Single<Uri> =
            if (uri.scheme == "http" || uri.scheme == "https") {
                // This state is set while the chain is built, not when it is subscribed.
                stateProgressSubject.onNext(StateProgress(DfuState.DOWNLOAD_FILE))
                getFileDownloader()
                    .download(uri.toString(), null, downloadEveryTime)
                    .mapError { throwable ->
                        mapFileDownloadException(throwable)
                    }
                    .filter {
                        // Progress is published only while the state is still DOWNLOAD_FILE, so a
                        // late emission cannot overwrite a later stage.
                        if (stateProgressSubject.value?.state == DfuState.DOWNLOAD_FILE) {
                            stateProgressSubject.onNext(StateProgress(DfuState.DOWNLOAD_FILE, it.progress))
                        }
                        // Only the 100% emission passes. singleOrError therefore fails if the
                        // download ends without reaching 100, or if it emits 100 more than once.
                        it.progress == 100
                    }
                    .singleOrError()
                    .map {
                        // The downloaded File becomes a file URI, so both branches hand the same
                        // type to the prepare step.
                        return@map Uri.fromFile(it.result)
                    }
            } else {
                Single.just(uri)
            }

        // The steps below run only on subscription, and each one switches the shared state before
        // its work starts.
        val dfu = single
                .flatMap {
                    stateProgressSubject.onNext(StateProgress(DfuState.PREPARE_FILE))
                    getFilePrepareHandler().prepareFirmware(dfuMode, dfuType, it, binFlag)
                }
                .flatMap { file ->
                    stateProgressSubject.onNext(StateProgress(DfuState.PREPARE_DFU))
                    // Each emitted BluetoothDevice is paired with the prepared file into a
                    // FileDevice for the transfer.
                    getDfuPrepareHandler().prepare(dfuMode, dfuType)
                        .map {
                            return@map FileDevice(file, it)
                        }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable { item ->
                    stateProgressSubject.onNext(StateProgress(DfuState.DFU_ING))
                    // subscribeOn puts the download and preparation on the io scheduler; observeOn
                    // makes this transfer start on the main thread.
                    getDfuHandler(dfuMode).startDfu(item.file, item.device, silentMode)
                            .filter {
                                if (stateProgressSubject.value?.state == DfuState.DFU_ING) {
                                    stateProgressSubject.onNext(StateProgress(DfuState.DFU_ING, it.progress))
                                }
                                // Intermediate items only update progress; the transfer counts as
                                // done only when progress is 100 and result is true.
                                it.progress == 100 && it.result == true
                            }
                            .delaySubscription(3500, TimeUnit.MILLISECONDS)
                            .doOnSubscribe {
                                // doOnSubscribe sits downstream of delaySubscription, so the
                                // device is disconnected immediately and startDfu is subscribed
                                // 3500 ms later.
                                connector.disconnectForDfu()
                            }
                            .doOnError {
                                // Error, disposal and completion each call reconnect, so every way
                                // the transfer can end restores the connection.
                                connector.reconnect()
                            }
                            .doOnDispose {
                                connector.reconnect()
                            }
                            .doOnComplete {
                                connector.reconnect()
                            }
                            .ignoreElements()
                }
                .doOnDispose {
                    // Cancelling resets observers to NONE, while an error or completion below ends
                    // in DFU_FAIL or DFU_SUCCESS.
                    stateProgressSubject.onNext(StateProgress(DfuState.NONE))
                }
        return dfu
                .doOnError {
                    stateProgressSubject.onNext(StateProgress(DfuState.DFU_FAIL))
                }
                .doOnComplete {
                    stateProgressSubject.onNext(StateProgress(DfuState.DFU_SUCCESS))
                }
    }

    /**
     * Only logs the instance hash when it is collected and frees nothing.
     */
    protected fun finalize() {
        Timber.tag(TAG).i("finalize %d", hashCode())
    }

    fun release() {
        // Frees the cached executor if one was created; the field keeps its reference afterwards.
        dfuHandler?.release()
    }

    private class FileDevice(val file: File, val device: BluetoothDevice)

    /**
     * Stages without a percentage use PROGRESS_UNKNOWN, for example StateProgress(PREPARE_FILE)
     * has progress -1.
     */
    data class StateProgress(val state: DfuState, val progress: Int = PROGRESS_UNKNOWN)

    /**
     * Dfu 的类型
     */
    enum class DfuType {
        /**
         * 整包升级
         */
        FIRMWARE,

        /**
         * UI资源包升级
         */
        UI,

        /**
         * 表盘资源包
         */
        DIAL,

        /**
         * 运动模式资源包
         */
        SPORT,

        /**
         * 游戏资源包
         */
        GAME
    }

    enum class DfuMode {
        MODE_8762C,
        MODE_6621
    }

    /**
     * finished is true only for the idle and terminal states NONE, DFU_SUCCESS and DFU_FAIL.
     */
    enum class DfuState(val finished: Boolean) {
        NONE(true),
        DOWNLOAD_FILE(false),
        PREPARE_FILE(false),
        PREPARE_DFU(false),
        DFU_ING(false),
        DFU_SUCCESS(true),
        DFU_FAIL(true)
    }

    /**
     * Holds the executor for the last mode used, so repeated updates in the same mode reuse it.
     */
    private var dfuHandler: DfuExecutor? = null

    fun getFileDownloader(): FileDownloader {
        // A downloader that was not injected is created on first use and stored for later calls.
        return fileDownloader ?: FileDownloader.newInstance(fileDir, 30000L).also {
            fileDownloader = it
        }
    }

    fun getFilePrepareHandler(): DfuFileProvider {
        // Unlike the downloader, a default handler that was not injected is created anew on every
        // call and not cached.
        return filePrepareHandler ?: DefaultFilePrepareHandler(application, fileDir)
    }

    fun getDfuPrepareHandler(): DfuPrepareHandler {
        // The default prepare handler is built on the same connector this manager disconnects and
        // reconnects.
        return dfuPrepareHandler ?: DefaultDfuPrepareHandler(connector)
    }

    @SuppressLint("MissingPermission")
    fun getDfuHandler(dfuMode: FcDfuManager.DfuMode): DfuExecutor {
        // Asking for the cached type returns it unchanged. Switching between MODE_8762C and
        // MODE_6621 releases the old executor before the new one is created and stored.
        val last = dfuHandler
        return when (dfuMode) {
            FcDfuManager.DfuMode.MODE_8762C -> {
                if (last is Dfu8762CHandler) {
                    last
                } else {
                    last?.release()
                    Dfu8762CHandler(application).also {
                        dfuHandler = it
                    }
                }
            }
            FcDfuManager.DfuMode.MODE_6621 -> {
                if (last is Dfu6621Handler) {
                    last
                } else {
                    last?.release()
                    Dfu6621Handler(application, logEnabled).also {
                        dfuHandler = it
                    }
                }
            }
        }
    }

    companion object {
        const val PROGRESS_UNKNOWN: Int = -1

        const val TAG = "Fc#DfuManager"

        // Maps download error codes to DFU environment/file error codes
        fun mapFileDownloadException(throwable: Throwable): Throwable {
            // For example, ERROR_NETWORK becomes environment 3, ERROR_TIMEOUT environment 4 and
            // ERROR_STORAGE file 1. Any other download code becomes file 2, keeping the message
            // and cause.
            return if (throwable is FileDownloadException) {
                when (throwable.errorCode) {
                    FileDownloadException.ERROR_NETWORK ->
                        FcDfuException.environment(3, throwable.errorMessage, throwable.cause)
                    FileDownloadException.ERROR_TIMEOUT ->
                        FcDfuException.environment(4, throwable.errorMessage, throwable.cause)
                    FileDownloadException.ERROR_STORAGE ->
                        FcDfuException.file(1, throwable.errorMessage, throwable.cause)
                    else ->
                        FcDfuException.file(2, throwable.errorMessage, throwable.cause)
                }
            } else {
                // A throwable that is not a download error is wrapped whole as its cause, with no
                // message.
                FcDfuException.file(2, null, throwable)
            }
        }
    }

}
