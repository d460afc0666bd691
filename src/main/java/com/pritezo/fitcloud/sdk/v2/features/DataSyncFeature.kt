/*
 * Runs a device data sync over a BLE connector and also offers real-time health, ECG and sport
 * channels. syncData can set the clock first, then asks the device for a total size and may send a
 * start handshake. It then walks an ordered list of type codes, fetches each type's records one
 * after another, and wraps them as FcSyncData. Receive operations report bytes through
 * progressListener, which turns the running count against totalSize into a percentage on
 * syncState; lifecycle callbacks emit other codes on that same subject. While the volatile syncing
 * flag is set, a second sync and the real-time health and ECG requests fail with
 * FcSyncBusyException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.base.ProcessVisibilityManager
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.connector.singleResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcSyncBusyException
import com.pritezo.fitcloud.sdk.exception.FcSyncStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeType
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.operation.EcgOperation
import com.pritezo.fitcloud.sdk.v2.operation.HealthRealTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.RawDataReceiveOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.TypedReceiveOperation
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.atomic.AtomicInteger

class DataSyncFeature(
    private val connector: FcBaseConnector,
    private val configFeature: FcConfigFeature,
    private val processVisibilityManager: ProcessVisibilityManager,
    private val autoSetTime: Boolean
) : FcDataFeature {

    companion object {
        private const val TAG = "Fc#Sync"
    }

    /**
     * Callback handed to the receive operations, which report how many bytes each step delivered
     * so progress can be computed.
     */
    fun interface SizeListener {
        fun onSyncSizeAdded(size: Int)
    }

    /**
     * Set in doOnSubscribe and cleared on complete, dispose or error. It gates syncData,
     * openHealthRealTimeData and openEcgRealTimeData.
     */
    @Volatile
    private var syncing = false

    /**
     * Serialized because the progress listener and the lifecycle callbacks may call onNext from
     * different threads. As a PublishSubject it gives late subscribers only later values. Values 0
     * to 100 are progress, 127 is completion, -128 is dispose or an unclassified error, -1 is a
     * disconnect, and -2 and -3 are start-handshake reasons 1 and 2.
     */
    private val syncState: Subject<Int> = PublishSubject.create<Int>().toSerialized()

    /**
     * Running byte total for the current sync. It is reset on subscribe so a previous run does not
     * carry over.
     */
    private val syncedCount = AtomicInteger(0)

    /**
     * Device-announced size for the current sync. It stays 0 until requestSyncTotalSize answers,
     * so progress reports that arrive before then are dropped.
     */
    @Volatile
    private var totalSize = 0

    /**
     * Worked example: with total 2000, reports of 500 then 700 give a count of 1200 and emit 60.
     * The value is capped at 100 when the device sends more than it announced.
     */
    private val progressListener = SizeListener { size ->
        val total = totalSize
        if (total <= 0) {
            Timber.tag(TAG)
                .w("OnSyncSize Add:$size, but totalSize is 0")
            return@SizeListener
        }
        Timber.tag(TAG).i("OnSyncSize Add:$size")
        val count = syncedCount.addAndGet(size)
        // The float division keeps small fractions: count 1 of total 3 gives 33 instead of an
        // integer 0.
        var percent = ((count.toFloat() / total) * 100).toInt()
        if (percent > 100) {
            percent = 100
        }
        syncState.onNext(percent)
    }

    override fun syncData(): Observable<FcSyncData> {
        // Fire-and-forget with errors swallowed. It is sent before the busy and simulated checks,
        // so it goes out even when this call then fails.
        if (willExitSleepMonitor()) {
            Timber.tag(TAG).i("syncData exit sleep")
            connector.noResponseOperation(FcProtocolPacket(0x02, 0x39))
                .onErrorComplete()
                .subscribe()
        }
        if (syncing) {
            Timber.tag(TAG).i("syncData is syncing")
            return Observable.error(FcSyncBusyException())
        }
        val deviceInfo = configFeature.deviceInfo
        if (deviceInfo.isSimulated) {
            Timber.tag(TAG).i("syncData deviceInfo error")
            // This return happens before the doOn callbacks are attached, so -128 is emitted here
            // by hand. The syncing flag is never touched.
            syncState.onNext(-128)
            return Observable.error(IllegalStateException("deviceInfo is simulated"))
        }
        // Each stage starts only after the previous one finishes. A failed size request or
        // handshake skips every type fetch and reaches doOnError.
        return setTimeIfEnabled()
            .andThen(requestSyncTotalSize())
            .flatMapObservable { size ->
                Timber.tag(TAG).i("Sync prepare total size:$size")
                // Assigned before any receive operation starts, so the listener has a denominator
                // by the time bytes arrive.
                totalSize = size
                startHealthSync(deviceInfo, size)
                    .andThen(buildSyncTypes(deviceInfo, size))
            }
            .concatMapSingle { type ->
                val dataSingle = when (type) {
                    // Type 255 is a single request and response. The payload is paired with the
                    // phone's time by SyncPacketCollector.
                    255 -> connector.singleResponseOperation(
                        FcProtocolPacket(0x05, 0x21),
                        FcProtocolPacket(0x05, 0x22)
                    ).map(SyncPacketCollector)

                    // Type 7 uses the raw receive operation. The typed types share
                    // TypedReceiveOperation, which is given the type code.
                    7 -> connector.operation(RawDataReceiveOperation(progressListener))
                        .singleOrError()

                    else -> connector.operation(TypedReceiveOperation(type, progressListener)).singleOrError()
                }
                // concatMapSingle runs one type at a time and keeps list order. An error in any
                // type ends the whole sync.
                dataSingle.map { list -> FcSyncData(type, list, deviceInfo) }
            }
            .doOnSubscribe {
                Timber.tag(TAG).i("syncData OnSubscribe")
                // The flag is raised at subscription, not when syncData is called.
                syncing = true
                totalSize = 0
                syncedCount.set(0)
                syncState.onNext(0)
            }
            .doOnComplete {
                Timber.tag(TAG).i("syncData OnComplete")
                syncing = false
                syncState.onNext(127)
            }
            .doOnDispose {
                Timber.tag(TAG).i("syncData OnDispose")
                syncing = false
                syncState.onNext(-128)
            }
            .doOnError { throwable ->
                Timber.tag(TAG).w(throwable, "syncData OnError")
                var state = -128
                if (throwable is BleDisconnectedException) {
                    state = -1
                } else if (throwable is FcSyncStartFailedException) {
                    // Maps the handshake reason to a state. Reason 0, which SyncStartResultMapper
                    // uses for unknown result bytes, falls to -128.
                    state = when (throwable.reason) {
                        1 -> -2
                        2 -> -3
                        else -> -128
                    }
                }
                syncing = false
                syncState.onNext(state)
            }
    }

    override fun observerSyncState(): Observable<Int> {
        return syncState
    }

    override fun isSyncing(): Boolean {
        return syncing
    }

    /**
     * True only when the process is in the foreground and the clock is inside the sleep-hours
     * window.
     */
    override fun willExitSleepMonitor(): Boolean {
        return processVisibilityManager.isForeground() && isWithinSleepHours()
    }

    // True between 04:00 and 12:00 local time, inclusive.
    private fun isWithinSleepHours(): Boolean {
        val calendar = Calendar.getInstance()
        // Example: 12:30 gives 750 minutes, which is past 720, so the result is false; 04:00 gives
        // 240, which is true.
        val minOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return minOfDay in 4 * 60..12 * 60
    }

    override fun openHealthRealTimeData(healthType: Int): Observable<FcHealthDataResult> {
        // Delegates with a default of 2 minutes, which the overload then clamps.
        return openHealthRealTimeData(healthType, 2)
    }

    override fun openHealthRealTimeData(healthyType: Int, minute: Int): Observable<FcHealthDataResult> {
        if (syncing) {
            return Observable.error(FcSyncBusyException())
        }
        val deviceInfo = configFeature.deviceInfo
        // The minutes are clamped to 1..255, so 0 becomes 1 and 300 becomes 255.
        val limitedMinute = when {
            minute < 1 -> 1
            minute > 255 -> 255
            else -> minute
        }
        return connector.operation(HealthRealTimeOperation(healthyType, limitedMinute, deviceInfo))
    }

    override fun openEcgRealTimeData(): Observable<IntArray> {
        if (syncing) {
            return Observable.error(FcSyncBusyException())
        }
        return connector.operation(EcgOperation())
    }

    override fun startSportRealTime(sportTimeId: Int, sportType: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_CONNECTIVITY)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // An invalid sportType throws synchronously from the call itself, while an unsupported
        // feature comes back as an errored Completable.
        if (sportType != FcSportRealTimeType.RIDE && sportType != FcSportRealTimeType.OUTDOOR &&
            sportType != FcSportRealTimeType.WALK && sportType != FcSportRealTimeType.CLIMB
        ) {
            throw java.lang.IllegalArgumentException("sportType error")
        }
        // The third argument is 1 here, 0 in stop, 2 in pause and 3 in resume. Only pause and
        // resume pass a nonzero duration.
        val packet = AssistInfoPacketParser.getSportRealTimeStatusPacket(sportTimeId, sportType, 1, 0)
        return connector.noResponseOperation(packet)
    }

    override fun stopSportRealTime(sportTimeId: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_CONNECTIVITY)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        val packet = AssistInfoPacketParser.getSportRealTimeStatusPacket(sportTimeId, 0, 0, 0)
        return connector.noResponseOperation(packet)
    }

    override fun pauseSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean> {
        return pauseOrResumeSport(true, sportTimeId, durationSecond)
    }

    override fun resumeSportRealTime(sportTimeId: Int, durationSecond: Int): Single<Boolean> {
        return pauseOrResumeSport(false, sportTimeId, durationSecond)
    }

    /**
     * This stream has no feature check. It only filters and casts messages the connector already
     * pushes.
     */
    override fun observerSportRealTimeStatus(): Observable<FcSportRealTimeStatus> {
        return connector.observerFcMessage()
            .filter(RealTimeStatusFilter)
            .map(RealTimeStatusMapper)
    }

    override fun requestSportRealTimeStatus(): Single<FcSportRealTimeStatus> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_CONNECTIVITY)) {
            return Single.error(FcUnSupportFeatureException())
        }
        return connector.singleResponseOperation(
            FcProtocolPacket(0x05, 0x48),
            FcProtocolPacket(0x05, 0x49)
        ).map(SportStatusParser)
    }

    override fun observerSportRealTimeData(): Observable<FcSportRealTimeData> {
        return connector.observerFcMessage()
            .filter(RealTimeDataFilter)
            .map(RealTimeDataMapper)
    }

    override fun reportSportRealTimeData(sportTimeId: Int, distance: Float, calorie: Int, pace: Int, durationSecond: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_CONNECTIVITY)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Five 4-byte fields: the timestamp of sportTimeId (seconds converted to milliseconds),
        // distance times 100, calorie, pace and duration. Distance 1.234 becomes 123, because
        // toInt truncates.
        val result = ByteArray(20)
        val timeArray =
            AssistInfoPacketParser.encodeTimestampSecondLevel(sportTimeId * 1000L)
        result[0] = timeArray[0]
        result[1] = timeArray[1]
        result[2] = timeArray[2]
        result[3] = timeArray[3]
        val distanceArray = BytesUtil.int2Bytes((distance * 100).toInt(), true)
        result[4] = distanceArray[0]
        result[5] = distanceArray[1]
        result[6] = distanceArray[2]
        result[7] = distanceArray[3]
        val calorieArray = BytesUtil.int2Bytes(calorie, true)
        result[8] = calorieArray[0]
        result[9] = calorieArray[1]
        result[10] = calorieArray[2]
        result[11] = calorieArray[3]
        val paceArray = BytesUtil.int2Bytes(pace, true)
        result[12] = paceArray[0]
        result[13] = paceArray[1]
        result[14] = paceArray[2]
        result[15] = paceArray[3]
        val durationSecondArray = BytesUtil.int2Bytes(durationSecond, true)
        result[16] = durationSecondArray[0]
        result[17] = durationSecondArray[1]
        result[18] = durationSecondArray[2]
        result[19] = durationSecondArray[3]
        return connector.noResponseOperation(
            FcProtocolPacket(0x05, 0x47, result)
        )
    }

    private fun pauseOrResumeSport(pause: Boolean, sportTimeId: Int, durationSecond: Int): Single<Boolean> {
        // Checks the device's current session first. The command is sent, and true emitted, only
        // if its sportTimeId matches; otherwise false is emitted and nothing is sent. The feature
        // check runs inside requestSportRealTimeStatus.
        return requestSportRealTimeStatus().flatMap { status ->
            if (status.sportTimeId == sportTimeId) {
                val packet =
                    AssistInfoPacketParser.getSportRealTimeStatusPacket(sportTimeId, 0, if (pause) 2 else 3, durationSecond)
                return@flatMap connector.noResponseOperation(packet).andThen(Single.just(true))
            } else {
                return@flatMap Single.just(false)
            }
        }
    }

    /**
     * Checks both the message type and the data class, so the mapper's unchecked cast cannot fail
     * for messages that pass.
     */
    private object RealTimeStatusFilter : (FcMessageInfo) -> Boolean {
        override fun invoke(messageInfo: FcMessageInfo): Boolean {
            return messageInfo.type == FcMessageType.SPORT_REAL_TIME_STATUS && messageInfo.data is FcSportRealTimeStatus
        }
    }

    private object RealTimeStatusMapper : (FcMessageInfo) -> FcSportRealTimeStatus {
        override fun invoke(messageInfo: FcMessageInfo): FcSportRealTimeStatus {
            return messageInfo.data as FcSportRealTimeStatus
        }
    }

    private object SportStatusParser : (FcProtocolPacket) -> FcSportRealTimeStatus {
        override fun invoke(packet: FcProtocolPacket): FcSportRealTimeStatus {
            val keyData = packet.keyData
            // At least 8 bytes are needed. The timestamp is decoded from offset 0 and the status
            // is read from byte 6.
            if (keyData == null || keyData.size < 8) {
                throw FcFormatException(packet)
            }
            val calendar = GregorianCalendar()
            val milliseconds = AssistInfoPacketParser.decodeTimestamp(keyData, 0, calendar)
            // Milliseconds become whole seconds to match sportTimeId. The status byte is read
            // unsigned, so 0xFF becomes 255.
            return FcSportRealTimeStatus((milliseconds / 1000).toInt(), keyData[6].toInt() and 0xFF)
        }
    }

    /**
     * Like RealTimeStatusFilter, it matches on both type and data class before RealTimeDataMapper
     * casts.
     */
    private val RealTimeDataFilter = object : (FcMessageInfo) -> Boolean {
        override fun invoke(messageInfo: FcMessageInfo): Boolean {
            return messageInfo.type == FcMessageType.SPORT_REAL_TIME_DATA && messageInfo.data is FcSportRealTimeData
        }
    }

    private object RealTimeDataMapper : (FcMessageInfo) -> FcSportRealTimeData {
        override fun invoke(messageInfo: FcMessageInfo): FcSportRealTimeData {
            return messageInfo.data as FcSportRealTimeData
        }
    }

    private fun setTimeIfEnabled(): Completable {
        return if (autoSetTime) {
            connector.operation(SetTimeOperation())
                .ignoreElements()
                .onErrorComplete()
        } else {
            Completable.complete()
        }
    }

    private fun requestSyncTotalSize(): Single<Int> {
        return connector.singleResponseOperation(
            FcProtocolPacket(0x05, 0x05),
            FcProtocolPacket(0x05, 0x06)
        ).map(SyncTotalSizeParser)
    }

    private object SyncTotalSizeParser : (FcProtocolPacket) -> Int {
        override fun invoke(packet: FcProtocolPacket): Int {
            val keyData = packet.keyData
            // Fewer than 4 bytes throws FcFormatException, which doOnError reports as -128.
            if (keyData == null || keyData.size < 4) {
                throw FcFormatException(packet)
            }
            // The first 4 bytes are the total size. A result of 0 reduces the type list to 255 and
            // skips the handshake.
            return BytesUtil.bytes2Int(keyData, 0, 4, true)
        }
    }

    private fun startHealthSync(deviceInfo: FcDeviceInfo, totalSize: Int): Completable {
        // With nothing to sync, or without the ECG feature, no start handshake is sent.
        if (totalSize == 0 || !deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ECG)) {
            return Completable.complete()
        }
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x37),
            FcProtocolPacket(0x02, 0x38)
        ).flatMapCompletable(SyncStartResultMapper)
    }

    private object SyncStartResultMapper : (FcProtocolPacket) -> CompletableSource {
        override fun invoke(packet: FcProtocolPacket): CompletableSource {
            val keyData = packet.keyData
            // Four bytes are required although only byte 0 is read.
            if (keyData == null || keyData.size < 4) {
                throw FcFormatException(packet)
            }
            // Byte 0 is read unsigned. 0 lets the sync continue, 1 and 2 fail with that reason,
            // and any other value fails with reason 0.
            return when (keyData[0].toInt() and 0xFF) {
                0 -> Completable.complete()
                1 -> Completable.error(FcSyncStartFailedException(1))
                2 -> Completable.error(FcSyncStartFailedException(2))
                else -> Completable.error(FcSyncStartFailedException(0))
            }
        }
    }

    /**
     * Gives the order of types for concatMapSingle. A total of 0 fetches only type 255. Each
     * measured type is its periodic type plus 128, so 3 becomes 131 and 18 becomes 146.
     */
    private fun buildSyncTypes(deviceInfo: FcDeviceInfo, totalSize: Int): Observable<Int> {
        // Example: a device with HEART_RATE, MEASURE_DATA_SYNCABLE and ECG and a nonzero total
        // gives 1, 2, 3, 131, 255, 7.
        val result = ArrayList<Int>(16)
        if (totalSize == 0) {
            result.add(255)
        } else {
            result.add(1)
            result.add(2)
            // A measured type is only added right after its periodic type, and only when this flag
            // holds.
            val measureDataSyncable = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.MEASURE_DATA_SYNCABLE)
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HEART_RATE)) {
                result.add(3)
                if (measureDataSyncable) {
                    result.add(131)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.OXYGEN)) {
                result.add(4)
                if (measureDataSyncable) {
                    result.add(132)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE)) {
                result.add(5)
                if (measureDataSyncable) {
                    result.add(133)
                }
            }
            if (deviceInfo.isSupportFeature(3)) {
                result.add(6)
                if (measureDataSyncable) {
                    result.add(134)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPORT)) {
                result.add(16)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GPS)) {
                result.add(10)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TEMPERATURE)) {
                result.add(17)
                if (measureDataSyncable) {
                    result.add(145)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRESSURE)) {
                result.add(18)
                if (measureDataSyncable) {
                    result.add(146)
                }
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GAME)) {
                result.add(19)
            }
            // 255 always comes after the typed records, and 7 comes last. The ECG feature gates 7
            // here and the start handshake in startHealthSync.
            result.add(255)
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ECG)) {
                result.add(7)
            }
        }
        return Observable.fromIterable(result)
    }

    private object SyncPacketCollector : (FcProtocolPacket) -> List<ByteArray> {
        override fun invoke(packet: FcProtocolPacket): List<ByteArray> {
            @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
            return arrayListOf(packet.keyData!!, BytesUtil.long2Bytes(System.currentTimeMillis(), true))
        }
    }

    private fun Byte.toPositiveInt(): Int {
        return this.toInt() and 0xFF
    }
}
