/*
 * Runs a GPS hot start on the connected device. It checks whether an update is due, sends the
 * phone's location and time-zone hour, gets EPO files from the provider, downloads and merges them
 * into one DFU file, flashes that file with a DFU manager, and then waits for the device to report
 * its own refresh progress. update() chains these steps into one Completable, and the volatile
 * updating flag lets only one run through at a time. Progress and outcome are published as integer
 * states through a BehaviorSubject. The time of each successful run is stored per device address
 * in SharedPreferences and gates runs that are not forced. A separate subscription, started at
 * construction and kept until release(), answers the device's location requests.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.base.InternalStorage
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.connector.singleResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.util.download.FileDownloader
import com.pritezo.fitcloud.sdk.util.mapError
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.exception.FcGpsHotStartException
import com.pritezo.fitcloud.sdk.v2.features.ConfigDataSource
import com.pritezo.fitcloud.sdk.v2.features.FcGpsHotStartProvider
import com.pritezo.fitcloud.sdk.v2.features.observerFcMessage
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.Optional
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import timber.log.Timber

/**
 * The constructor arguments are copied into the private fields by the init block at the end of the
 * class, which also starts the location-request listener.
 */
class GpsHotStartFeature(
    application: Application,
    baseConnector: FcBaseConnector,
    connector: FcConnector,
    internalStorage: InternalStorage,
    provider: FcGpsHotStartProvider
) : ConfigDataSource {

    private val application: Application
    /**
     * Taken from InternalStorage in init; holds one last-run timestamp per device, keyed by
     * epoKeyPrefix plus the address without colons.
     */
    private val preferences: SharedPreferences
    /**
     * The device message listener created in init; only release() disposes it.
     */
    private val subscription: Disposable
    private val provider: FcGpsHotStartProvider
    private val baseConnector: FcBaseConnector
    private val connector: FcConnector

    /**
     * Set in doOnSubscribe and cleared on complete, error or dispose; update() reads it from any
     * thread and refuses a second run with ERROR_UPDATING.
     */
    @Volatile
    private var updating = false
    /**
     * State values: -1 idle before any run, -2 started, 0 to 50 during the DFU transfer, 50 to 100
     * while the device applies the data, -3 completed, -4 failed, -5 disposed or timed out. As a
     * BehaviorSubject, it gives a new observer the latest value at once.
     */
    private val stateSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(-1)
    fun observeState(): Observable<Int> {
        return stateSubject
    }

    /**
     * GPS hot start
     * @param force :force update even not necessary
     */
    fun update(force: Boolean): Completable {
        // With no connected device the error Completable is returned directly, so doOnSubscribe
        // never runs and the state stream is left as it is.
        val address = connector.device?.address
        if (address.isNullOrEmpty()) {
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_DISCONNECTED))
        }
        // A second call while a run is active is refused the same way, without touching the state
        // stream.
        if (updating) {
            Timber.tag(TAG).i("update is updating")
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_UPDATING))
        }

        // The feature and 24-hour checks, the device readiness check, the location packet and the
        // EPO freshness decision all run before any file is fetched, so a refusal costs no
        // download. force skips the 24-hour gate, both readiness checks and the freshness tests,
        // but not the support check or the file count and length checks.
        val prepareReq: Single<List<Uri>> = checkUpdateAllowed(address, force)
            .andThen(ensureEpoUpToDate(force))
            .andThen(setGpsLocation())
            .andThen(requestEpoFiles(force))
        //to Single<File>
        val binFileReq: Single<File> = prepareReq.flatMap { uris: List<Uri> ->
            prepareBinFile(
                uris
            )
        }

        //Check again that the device EPO is ready before starting DFU
        val verifyBinFileReq: Single<File> = binFileReq.flatMap { file: File ->
            ensureEpoUpToDate(force)
                .andThen(Single.just(file))
        }

        //DFU, then wait for the device response
        val updateReq: Completable = verifyBinFileReq
            .flatMapCompletable { file: File -> startDfu(file) }
            .andThen(waitDeviceResponse())

        // These hooks turn the run's life cycle into state values. mapError comes before
        // doOnError, so a BLE disconnect is already reported as ERROR_DISCONNECTED when the error
        // state is set.
        return updateReq
            .doOnSubscribe { onUpdateOnSubscribe() }
            .doOnComplete { onUpdateComplete(address) }
            .doOnDispose { onUpdateDispose() }
            .mapError { throwable ->
                if (throwable is BleDisconnectedException) FcGpsHotStartException(
                    FcGpsHotStartException.ERROR_DISCONNECTED
                ) else throwable
            }
            .doOnError { throwable ->
                Timber.tag(TAG).w(throwable, "update OnError")
                updating = false
                // ERROR_REFRESH_TIMEOUT comes from the device-response timeout in waitDeviceResponse.
                // It is reported as -5, the same state as a dispose.
                if (throwable is FcGpsHotStartException && throwable.errorCode == FcGpsHotStartException.ERROR_REFRESH_TIMEOUT) {
                    stateSubject.onNext(-5)
                } else {
                    stateSubject.onNext(-4)
                }
            }
    }

    /**
     * Stops only the location-request listener; an update that is already subscribed keeps running
     * until its own subscriber disposes it.
     */
    override fun release() {
        subscription.dispose()
    }

    //////////////////////Check Allow Start/////////////////////////////
    private fun checkUpdateAllowed(address: String, force: Boolean): Completable {
        // Support is checked against the cached device info on every run, even when force is true.
        if (isUnSupportFeature(connector.configFeature().deviceInfo, FcDeviceInfo.Feature.GPS_HOT_START)) {
            //not supported device
            Timber.tag(TAG).w("Not support")
            return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_SUPPORT))
        }
        if (!force) {
            // Milliseconds since the last successful run on this address. With nothing stored,
            // getLastEpoTime returns 0, so the difference is large and the run goes on; a negative
            // difference, as after the clock was set back, also lets the run go on.
            val time: Long = System.currentTimeMillis() - getLastEpoTime(address)
            if (0 <= time && time < DAY_MILLIS + 1) {
                //last update time < 1 day
                Timber.tag(TAG).w("Not necessary:last update < 1 day")
                // Like the refusal above, this goes through the returned Completable.
                return Completable.error(FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_NECESSARY))
            }
        }
        return Completable.complete()
    }

    private fun ensureEpoUpToDate(force: Boolean): Completable {
        // With force, the readiness query is not sent at all. Otherwise the device must report
        // ready, or the run fails with ERROR_NOT_READY; update() calls this once before fetching
        // files and again before DFU.
        return if (force) Completable.complete()
        else requestEpoReady()
            .flatMapCompletable { ready ->
                if (ready) Completable.complete()
                else {
                    Timber.tag(TAG).w("Not ready")
                    throw FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_READY)
                }
            }
    }

    private fun setGpsLocation(): Completable {
        return provider.requestGpsLocationInfo().flatMapCompletable { optional: Optional<FcGpsLocationInfo> ->
            val gpsLocation: FcGpsLocationInfo? = optional.value
            // Unlike the listener in init, a missing location here fails the whole run with
            // ERROR_NO_LOCATION_INFO.
            if (gpsLocation != null) {
                // The raw zone offset from Calendar, without daylight saving, in whole hours.
                // Integer division truncates toward zero, so UTC+5:30 (19800000 ms) gives 5 and
                // UTC-3:30 gives -3.
                val hour: Int =
                    (Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET) / HOUR_MILLIS).toInt()
                return@flatMapCompletable sendGpsLocation(
                    hour, gpsLocation.lng,
                    gpsLocation.lat
                )
            } else throw FcGpsHotStartException(FcGpsHotStartException.ERROR_NO_LOCATION_INFO)
        }
    }

    //////////////////////Prepare Bin File/////////////////////////////
    private fun requestEpoFiles(force: Boolean): Single<List<Uri>> {
        // The device's last EPO time, converted to Unix milliseconds, is read first and then
        // compared with the provider's EPO info to decide whether new data is worth sending.
        return requestLastEpoTime().flatMap { deviceLastEpoTime: Long ->
            provider.requestGpsEpoInfo()
                .flatMap { optional: Optional<FcGpsEpoInfo> ->
                    val epoInfo: FcGpsEpoInfo =
                        optional.value ?: throw FcGpsHotStartException(FcGpsHotStartException.ERROR_NO_EPO_INFO)
                    Timber.tag(TAG).i("epo info:$epoInfo")
                    if (!force) {
                        // This is positive when the device's EPO time is ahead of the provider's
                        // current time; more than three days ahead means no update is needed.
                        val deviceEpoValid: Long = deviceLastEpoTime - epoInfo.currentTime
                        if (deviceEpoValid > DAY_MILLIS * 3) {
                            //device epo valid > 3 day
                            Timber.tag(TAG).w("Not necessary:device valid > 3 day")
                            throw FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_NECESSARY)
                        }
                        val epoTime: Long? = epoInfo.epoTime
                        // The run stops when epoTime plus 8 h plus 6 days, minus the device time,
                        // is under one day. For example, a device time equal to epoTime plus 6
                        // days 8 h gives 0 and stops the run; the run goes on only when the device
                        // time is no later than epoTime plus 5 days 8 h.
                        if (epoTime != null) {
                            //GPS time +8 h
                            if (epoTime + HOUR_MILLIS * 8 + DAY_MILLIS * 6 - deviceLastEpoTime < DAY_MILLIS) {
                                Timber.tag(TAG).w("Not necessary:epo not refresh")
                                throw FcGpsHotStartException(FcGpsHotStartException.ERROR_NOT_NECESSARY)
                            }
                        }
                    }
                    // This is checked even with force: fewer than two URIs fail with
                    // ERROR_EPO_FILE.
                    if (epoInfo.epoUris.size < 2) {
                        Timber.tag(TAG).w("Epo files size error")
                        throw FcGpsHotStartException(FcGpsHotStartException.ERROR_EPO_FILE)
                    }
                    // Tells the device whether its EPO time lies before the provider's current
                    // time, then passes the URI list on unchanged.
                    return@flatMap sendDeviceEpoExpired(deviceLastEpoTime < epoInfo.currentTime)
                        .andThen(Single.just(epoInfo.epoUris))
                }
        }
    }

    /**
     * subscribeOn(Schedulers.io()) moves the downloads, the merge and the length checks off the
     * calling thread.
     */
    private fun prepareBinFile(uris: List<Uri>): Single<File> {
        // The provider's directory is used first and the app's external Downloads directory is the
        // fallback; either one may be null.
        val dir: File? = provider.getFileDir() ?: application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val downloader: FileDownloader = FileDownloader.newInstance(dir, 30000)
        // Taken one after another, so the parts are merged in the order listed.
        return Observable.fromIterable(uris)
            .concatMapSingle { uri: Uri ->
                if ("http" == uri.scheme || "https" == uri.scheme) {
                    // Only http and https URIs are downloaded; any other scheme, such as file or
                    // content, goes to the merge as it is.
                    return@concatMapSingle fetchEpoUri(dir, downloader, uri)
                } else {
                    return@concatMapSingle Single.just<Uri>(uri)
                }
            }
            .toList()
            .map { localUris ->
                val epoFile = DfuFileHelper.createEpoDfuFile(
                    application, localUris,
                    null,
                    null
                )
                // The merged DFU file must be exactly 98304 bytes; any other length fails with
                // ERROR_EPO_FILE.
                if (epoFile.length() == 98304L) {
                    return@map epoFile
                } else {
                    //file length error
                    Timber.tag(TAG).w("Epo merge result file length error")
                    throw FcGpsHotStartException(FcGpsHotStartException.ERROR_EPO_FILE)
                }
            }
            .subscribeOn(Schedulers.io())
    }

    private fun fetchEpoUri(dir: File?, downloader: FileDownloader, uri: Uri): Single<Uri> {
        // The cache name comes from the downloader, so the same URL maps to the same file.
        // File.length() is 0 for a missing file, which fails the length test and starts a
        // download.
        val localFile = File(dir, downloader.getFileName(uri.toString()))
        //An already downloaded file with the right length is used as it is
        return if (localFile.length() == EPO_FILE_LENGTH.toLong()) Single.just(
            Uri.fromFile(
                localFile
            )
        ) else
            downloader
                .download(uri.toString(), null, true)
                .filter { result -> result.progress == 100 }
                .singleOrError()
                .map { result ->
                    val file: File? = result.result
                    // Only the emission at progress 100 is kept, and singleOrError fails if the
                    // download reports 100 never or more than once. A downloaded file must be
                    // exactly EPO_FILE_LENGTH bytes, like a cached one, or the run fails with
                    // ERROR_EPO_FILE.
                    if (file!!.length() == EPO_FILE_LENGTH.toLong()) {
                        return@map Uri.fromFile(file)
                    } else {
                        Timber.tag(TAG).w("Epo source file length error")
                        throw FcGpsHotStartException(FcGpsHotStartException.ERROR_EPO_FILE)
                    }
                }
    }

    //////////////////////DFU/////////////////////////////
    private fun startDfu(file: File): Completable {
        // subscribeOn makes the create block, and with it the creation and start of the manager,
        // run on the Android main thread.
        return Completable
            .create { emitter -> runDfuEmitter(file, emitter) }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun runDfuEmitter(file: File, emitter: CompletableEmitter) {
        // State 0 marks the start of the transfer. During DFU_ING the manager's 0 to 100 is
        // halved, so 60 percent shows as 30, and the device phase later fills 50 to 100.
        stateSubject.onNext(0)
        val manager: FcDfuManager = connector.newDfuManager(provider.getLogEnabled(), provider.getFileDir())
        val progressSubscription: Disposable = manager
            .observerStateProgress()
            .subscribe { progress: FcDfuManager.StateProgress ->
                if (progress.state == FcDfuManager.DfuState.DFU_ING) {
                    stateSubject.onNext(
                        progress.progress / 2
                    )
                }
            }
        val dfuComplete: Completable = manager.start(FcDfuManager.DfuType.UI, Uri.fromFile(file), 0)
        // Disposing the returned Completable disposes the DFU start subscription and the progress
        // subscription, and releases the manager, through this emitter.
        emitter.setDisposable(CompositeDisposable(dfuComplete.subscribe(
            { completeDfu(progressSubscription, manager, emitter) },
            { throwable ->
                progressSubscription.dispose()
                // On failure, the progress subscription and the manager are released before the
                // error is passed on; tryOnError drops the error if the emitter is already
                // disposed.
                manager.release()
                emitter.tryOnError(throwable)
            }
        ), progressSubscription, Disposable.fromAction(manager::release)))
    }

    /**
     * The progress subscription and the manager are released before completion is signalled, so
     * waitDeviceResponse starts with the manager already gone.
     */
    private fun completeDfu(progressSubscription: Disposable, manager: FcDfuManager, emitter: CompletableEmitter) {
        progressSubscription.dispose()
        manager.release()
        emitter.onComplete()
    }

    /**
     * observe dfu progress, 0~100
     */
    private fun observeDfuProgress(): Observable<Int> {
        // Holds the last reported value for this Observable, so a packet with empty key data
        // repeats that value instead of being dropped.
        var currentProgress = 0
        // Keeps only packets with cmdId 2 and keyId -74. The first key byte is read as unsigned,
        // so 0xFF arrives as 255, not -1.
        return baseConnector.observerProtocolPacket()
            .filter { it.cmdId == 2 && it.keyId == -74 }
            .map { it ->
                val keyData = it.keyData
                if (keyData != null && keyData.isNotEmpty()) currentProgress = keyData[0].toInt() and 0xFF
                currentProgress
            }
    }

    /**
     * Subscribed only after DFU completes. After a nonzero value the next one must come within 10
     * s, and after 0 the wait is again 60 s. A missed deadline raises TimeoutException, which is
     * mapped below to ERROR_REFRESH_TIMEOUT.
     */
    private fun waitDeviceResponse(): Completable {
        // The first progress must come within 60 s, as after a progress of 0.
        return observeDfuProgress()
            .timeout(Observable.interval(60, TimeUnit.SECONDS)) { progress ->
                if (progress != 0) Observable.interval(
                    10,
                    TimeUnit.SECONDS
                ) else Observable.interval(60, TimeUnit.SECONDS)
            }
            .takeUntil { progress -> progress == 0x65 || progress == 0xFF }
            .map { progress ->
                when (progress) {
                    // takeUntil passes the final value through, so this map sees 0x65 and 0xFF.
                    // Any other value p shows as p / 2 + 50, for example 40 as 70; 0x65 sets 100
                    // and ends the stream normally.
                    0x65 -> {
                        stateSubject.onNext(100)
                    }
                    0xFF -> {
                        // update() reports this failure as state -4.
                        throw FcGpsHotStartException(FcGpsHotStartException.ERROR_REFRESH_FAIL)
                    }
                    else -> {
                        //0~100%
                        stateSubject.onNext(
                            progress / 2 + 50
                        )
                    }
                }
                progress
            }
            .mapError { throwable -> if (throwable is TimeoutException) FcGpsHotStartException(FcGpsHotStartException.ERROR_REFRESH_TIMEOUT) else throwable }
            .ignoreElements()
    }

    //////////////////////Preferences/////////////////////////////
    private fun saveLastEpoTime(address: String) {
        // Stores the current wall-clock time after a successful run, under the key formed from the
        // address with its colons removed.
        val key: String = address.replace(":", "")
        preferences.edit().putLong(epoKeyPrefix + key, System.currentTimeMillis()).apply()
    }

    private fun getLastEpoTime(address: String): Long {
        val key: String = address.replace(":", "")
        // Returns 0 when no run has been stored for this address.
        return preferences.getLong(epoKeyPrefix + key, 0)
    }

    //////////////////////Protocol/////////////////////////////
    private fun sendGpsLocation(timeZone: Int, lng: Double, lat: Double): Completable {
        // Nine bytes: first the time-zone hour plus 12 (UTC+8 becomes 20, UTC-5 becomes 7), then
        // longitude and then latitude, each narrowed to Float and laid out in the byte order
        // BytesUtil.float2Bytes gives.
        val keyData = ByteArray(9)
        keyData[0] = (timeZone + 12).toByte()
        val lngBytes = BytesUtil.float2Bytes(lng.toFloat())
        keyData[1] = lngBytes[0]
        keyData[2] = lngBytes[1]
        keyData[3] = lngBytes[2]
        keyData[4] = lngBytes[3]
        val latBytes = BytesUtil.float2Bytes(lat.toFloat())
        keyData[5] = latBytes[0]
        keyData[6] = latBytes[1]
        keyData[7] = latBytes[2]
        keyData[8] = latBytes[3]
        // Sent as a packet with cmdId 2 and keyId -83; no reply is awaited.
        return noResponseOperation(
            baseConnector, FcProtocolPacket(
                2,
                -83, keyData
            )
        )
    }

    private fun requestLastEpoTime(): Single<Long> {
        // Sends keyId -82 and waits for a reply with keyId -81.
        return singleResponseOperation(
            baseConnector,
            FcProtocolPacket(
                2,
                -82
            ),
            FcProtocolPacket(
                2,
                -81
            )
        )
            .map { packet ->
                val keyData = packet.keyData
                // Needs at least eight bytes, a four-byte week count followed by a four-byte
                // seconds count; shorter data fails with FcFormatException.
                if (keyData != null && keyData.size >= 8) {
                    //GPS week number since 1980
                    val weekNum = BytesUtil.bytes2Int(keyData, 0, 4, true)
                    //Seconds in a week
                    val seconds = BytesUtil.bytes2Int(keyData, 4, 4, true)
                    Timber.tag(TAG)
                        .i("last epo time, weekNum:" + weekNum + " seconds:" + seconds)
                    // Example: week 2000 and 0 seconds give 1209600000 s, which is 1209600000000
                    // ms of GPS time, and gpsToUnixTime then adds the epoch offset.
                    gpsToUnixTime((weekNum * 7 * 24 * 3600 + seconds) * 1000L)
                } else {
                    throw FcFormatException(packet)
                }
            }
    }

    private fun requestEpoReady(): Single<Boolean> {
        // Sends keyId -80 and expects keyId -73. A first byte equal to 1, read as unsigned, means
        // ready and any other value means not ready; empty data fails with FcFormatException.
        return singleResponseOperation(
            baseConnector,
            FcProtocolPacket(
                2,
                -80
            ),
            FcProtocolPacket(
                2,
                -73
            )
        )
            .map { packet ->
                val keyData = packet.keyData
                if (keyData != null && keyData.isNotEmpty()) {
                    (keyData[0].toInt() and 0xFF) == 1
                } else {
                    throw FcFormatException(packet)
                }
            }
    }

    private fun sendDeviceEpoExpired(deviceEpoExpired: Boolean): Completable {
        val keyData = ByteArray(1)
        // Sends 1 when the device EPO is expired and 0 otherwise, with keyId -75.
        keyData[0] = (if (deviceEpoExpired) 1 else 0).toByte()
        return noResponseOperation(
            baseConnector, FcProtocolPacket(
                2,
                -75, keyData
            )
        )
    }

    //////////////////////Utils/////////////////////////////
    private fun gpsToUnixTime(gpsTimeMillis: Long): Long {
        //Offset between the GPS epoch (1980-01-06) and the Unix epoch
        return gpsTimeMillis + 315964800000L
    }

    //////////////////////Dispose Operation/////////////////////////////
    private fun onUpdateOnSubscribe() {
        Timber.tag(TAG).i("update OnSubscribe")
        // The flag is set on subscribe, not in update(), so a Completable that update() returned
        // but nobody subscribed to does not block later calls.
        updating = true
        stateSubject.onNext(-2)
    }

    private fun onUpdateComplete(address: String) {
        Timber.tag(TAG).i("update OnComplete")
        // The timestamp is saved only after full success, so the 24-hour gate in
        // checkUpdateAllowed counts from the last completed run.
        saveLastEpoTime(address)
        updating = false
        stateSubject.onNext(-3)
    }

    private fun onUpdateDispose() {
        Timber.tag(TAG).i("update OnDispose")
        updating = false
        // A device-response timeout reports this same value, -5.
        stateSubject.onNext(-5)
    }

    companion object {
        private const val TAG = "GpsHotStartFeature"
        /**
         * Prefix of the per-address timestamp key in SharedPreferences.
         */
        private const val epoKeyPrefix = "epo2_"
        private const val HOUR_MILLIS: Long = 60 * 60 * 1000
        private const val DAY_MILLIS: Long = 24 * HOUR_MILLIS

        /**
         * Required byte length of each downloaded or cached EPO source file.
         */
        private const val EPO_FILE_LENGTH = 48384
    }

    init {
        this.application = application
        this.baseConnector = baseConnector
        this.connector = connector
        this.provider = provider
        preferences = internalStorage.getSharedPreferences()
        // This subscription stays active until release(). Each REQUEST_GPS_LOCATION_INFO message
        // resends the phone location to the device.
        subscription = baseConnector.observerFcMessage()
            .subscribe { message ->
                if (message.type == FcMessageType.REQUEST_GPS_LOCATION_INFO) {
                    // Each request fetches a fresh location and sends it with the same whole-hour
                    // zone offset as setGpsLocation. A missing location sends nothing, and
                    // onErrorComplete drops a failed lookup or send silently.
                    provider.requestGpsLocationInfo()
                        .flatMapCompletable { optional: Optional<FcGpsLocationInfo> ->
                            val gpsLocation: FcGpsLocationInfo? = optional.value
                            if (gpsLocation != null) {
                                val hour: Int =
                                    (Calendar.getInstance(Locale.getDefault())
                                        .get(Calendar.ZONE_OFFSET) / HOUR_MILLIS).toInt()
                                return@flatMapCompletable sendGpsLocation(
                                    hour,
                                    gpsLocation.lng,
                                    gpsLocation.lat
                                )
                            } else return@flatMapCompletable Completable.complete()
                        }
                        .onErrorComplete()
                        .subscribe()
                }
            }
    }
}
