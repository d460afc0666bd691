/*
 * Implements the device settings feature on top of a connector. Each call either checks a device
 * feature flag and builds a protocol packet, or runs a dedicated operation, and returns an RxJava
 * Completable, Single or Observable. Feature checks read configFeature.deviceInfo at call time and
 * report FcUnSupportFeatureException through the returned stream, while argument checks done with
 * require throw at once. One piece of shared state, the key data of the last weather packet sent,
 * lets setWeather skip repeat sends; it is cleared on every CONNECTED state and after
 * setWeatherException completes. Audio device calls are forwarded to an AudioDeviceFeature, and
 * release stops both the state subscription and that delegate.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.pritezo.fitcloud.sdk.adapter.FcGroupNoResponseOperation
import com.pritezo.fitcloud.sdk.base.InternalStorage
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.connector.singleResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.features.builtin.GpsHotStartFeature
import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import com.pritezo.fitcloud.sdk.v2.model.settings.FcQrCodeType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.operation.ContactsOperation
import com.pritezo.fitcloud.sdk.v2.operation.GSensorOperation
import com.pritezo.fitcloud.sdk.v2.operation.HabitOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetDateTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeAlarms
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeContacts
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeExerciseGoal
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeHabits
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeSchedules
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.encodeWeather
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.parseDialPushInfo
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser.parseHealthData
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.nio.charset.StandardCharsets
import java.util.Arrays
import kotlin.math.ceil

/**
 * Serves both FcSettingsFeature and ConfigDataSource; gpsHotStartFeature is nullable and only the
 * two GPS hot start calls near the end depend on it.
 */
internal class SettingsFeatureImpl(
    private val connector: FcBaseConnector,
    private val configFeature: FcConfigFeature,
    context: Context,
    adapter: BluetoothAdapter?,
    internalStorage: InternalStorage,
    private val gpsHotStartFeature: GpsHotStartFeature?
) : FcSettingsFeature, ConfigDataSource {

    companion object {
        const val TAG = "Fc#Settings"
    }

    /**
     * Built once per instance from the same connector and configFeature plus the shared
     * preferences of internalStorage; the audio device members below only forward to it, and
     * release disposes it.
     */
    private val audioDevice = AudioDeviceFeature(
        connector, configFeature, context, adapter, internalStorage.sharedPreferences
    )

    private val stateSubscription: Disposable

    init {
        // Subscribes for the whole life of the object; the Disposable is kept so release can end
        // it. Each CONNECTED state drops the weather cache, so the first setWeather after each
        // connect sends its packet even when the data equals what was sent before.
        stateSubscription = connector.observerState().subscribe {
            if (it == FcConnectorState.CONNECTED) {
                lastWeatherKeyData = null
            }
        }
    }

    //Key data of the last weather packet sent, used to skip unchanged weather
    @Volatile
    private var lastWeatherKeyData: ByteArray? = null

    override fun setTime(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int
    ): Completable {
        // No range check is made on these fields; they go to SetDateTimeOperation as given, and
        // ignoreElements keeps only completion or error of the operation.
        return connector.operation(
            SetDateTimeOperation(
                year, month, day, hour, minute, second
            )
        ).ignoreElements()
    }

    override fun setTime(): Completable {
        // SetTimeOperation takes no arguments, so whatever time it sends is decided inside that
        // operation.
        return connector.operation(SetTimeOperation()).ignoreElements()
    }

    override fun requestEnterDfu(): Single<Int> {
        // The reply is turned into an Int by IntValueParser; the meaning of that value is left to
        // the caller.
        return connector.singleResponseOperation(
            FcProtocolPacket(0x01, 0x01),
            FcProtocolPacket(0x01, 0x02)
        ).map(IntValueParser())
    }

    override fun setLanguage(languageType: Byte): Completable {
        // The payload is four bytes: the language type first, then three zero bytes.
        return connector.noResponseOperation(
            FcProtocolPacket(
                0x02, 0x3A, byteArrayOf(languageType, 0x00, 0x00, 0x00)
            )
        )
    }

    override fun requestLanguage(): Single<Byte> {
        // Read counterpart of setLanguage; ByteParser reduces the reply to one byte.
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0xA5.toByte()),
            FcProtocolPacket(0x02, 0xA6.toByte())
        ).map(ByteParser())
    }

    override fun setExerciseGoal(step: Int, distance: Int, calorie: Int): Completable {
        // Packs the three goals into a 12-byte block, step at offset 0, distance at 4 and calorie
        // at 8, copying exactly four bytes from each int2Bytes result; the second int2Bytes
        // argument is true for all three.
        val stepBytes = BytesUtil.int2Bytes(step, true)
        val distanceBytes = BytesUtil.int2Bytes(distance, true)
        val calorieBytes = BytesUtil.int2Bytes(calorie, true)
        val goalData = ByteArray(12)
        System.arraycopy(stepBytes, 0, goalData, 0, 4)
        System.arraycopy(distanceBytes, 0, goalData, 4, 4)
        System.arraycopy(calorieBytes, 0, goalData, 8, 4)
        return connector.noResponseOperation(FcProtocolPacket(0x2, 0x6, goalData))
    }

    override fun setExerciseGoal(goal: FcExerciseGoal): Completable {
        // Model-based overload; the byte layout comes from encodeExerciseGoal, not the fixed
        // 12-byte block above.
        return connector.noResponseOperation(encodeExerciseGoal(goal))
    }

    override fun requestExerciseGoal(): Single<FcExerciseGoal> {
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x99.toByte()),
            FcProtocolPacket(0x02, 0x9A.toByte())
        ).map(ExerciseGoalParser())
    }

    override fun requestBattery(): Single<FcBatteryStatus> {
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x1B),
            FcProtocolPacket(0x02, 0x1C)
        ).map(BatteryStatusParser())
    }

    override fun unbindUser(): Single<Boolean> {
        return connector.singleResponseOperation(
            FcProtocolPacket(0x3, 0x15),
            FcProtocolPacket(0x3, 0x16)
        ).map(ZeroSwitchParser)
    }

    override fun deviceReset(): Completable {
        // Reset, shutdown and reboot differ only in the key byte; each sends a packet with no
        // payload through noResponseOperation.
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x40.toByte()))
    }

    override fun deviceShutdown(): Completable {
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x41.toByte()))
    }

    override fun deviceReboot(): Completable {
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x42.toByte()))
    }

    override fun setQrCode(type: Int, content: String): Completable {
        // The limit counts UTF-8 bytes, not characters: 347 for the three types listed, 274 for
        // every other type. A 300-byte string passes for MULTI_MEDIA but fails for any type not
        // listed.
        val limit = when (type) {
            FcQrCodeType.NUCLEIC_ACID_CODE -> 347
            FcQrCodeType.CULT_SIGN_IN, FcQrCodeType.MULTI_MEDIA -> 347
            else -> 274
        }
        val data = content.toByteArray(StandardCharsets.UTF_8)
        // Content over the limit becomes an error Completable, so nothing is sent and the caller
        // sees the failure only on subscribe.
        if (data.size > limit) {
            return Completable.error(IllegalArgumentException("Code length exceeds the limit of $limit"))
        } else {
            // Payload is the type byte, a two-byte big-endian length, then the content; 300 bytes
            // of content give length bytes 0x01 and 0x2C and a 303-byte payload.
            val packetData = ByteArray(data.size + 3)
            packetData[0] = type.toByte()
            packetData[1] = ((data.size shr 8) and 0xff).toByte()//Data length high bit
            packetData[2] = (data.size and 0xff).toByte()//Data length low bit
            System.arraycopy(data, 0, packetData, 3, data.size)
            return connector.noResponseOperation(FcProtocolPacket(0x02, 0x85.toByte(), packetData))
        }
    }

    override fun requestSupportQrCodes(): Single<List<Int>> {
        val deviceInfo = configFeature.deviceInfo
        // The test is != false, so a null isSimulated is handled like a simulated device: an empty
        // list comes back without any connector exchange.
        if (deviceInfo.isSimulated != false) {
            return Single.just(emptyList())
        }
        // With GET_SUPPORT_QR_CODE, the device reports its own list. Otherwise the list is assembled
        // from the individual feature flags below, in this fixed order.
        if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GET_SUPPORT_QR_CODE)) {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0xA0.toByte()),
                FcProtocolPacket(0x02, 0xA1.toByte())
            ).map(FeatureListParser(deviceInfo))
        } else {
            // With none of the flags below set, the result is an empty list, not an error.
            val list = arrayListOf<Int>()
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.COLLECTION_CODE)) {
                list.add(FcQrCodeType.COLLECTION_CODE_WECHAT)
                list.add(FcQrCodeType.COLLECTION_CODE_ALIPAY)
                list.add(FcQrCodeType.COLLECTION_CODE_PAYPAL)
                list.add(FcQrCodeType.COLLECTION_CODE_QQ)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BUSINESS_CARD)) {
                list.add(FcQrCodeType.BUSINESS_CARD_WECHAT)
                list.add(FcQrCodeType.BUSINESS_CARD_ALIPAY)
                list.add(FcQrCodeType.BUSINESS_CARD_QQ)
                list.add(FcQrCodeType.BUSINESS_CARD_FACEBOOK)
                list.add(FcQrCodeType.BUSINESS_CARD_WHATSAPP)
                list.add(FcQrCodeType.BUSINESS_CARD_TWITTER)
                list.add(FcQrCodeType.BUSINESS_CARD_INSTAGRAM)
                list.add(FcQrCodeType.BUSINESS_CARD_FACEBOOK_MESSENGER)
                list.add(FcQrCodeType.BUSINESS_CARD_LINE)
                list.add(FcQrCodeType.BUSINESS_CARD_SNAPCHAT)
                list.add(FcQrCodeType.BUSINESS_CARD_SKYPE)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.INTERNAL_QR_CODE_EXTENSION_1)) {
                list.add(FcQrCodeType.COLLECTION_CODE_PAYTM)
                list.add(FcQrCodeType.COLLECTION_CODE_PHONE_PE)
                list.add(FcQrCodeType.COLLECTION_CODE_GPAY)
                list.add(FcQrCodeType.COLLECTION_CODE_BHIM)
                list.add(FcQrCodeType.BUSINESS_CARD_EMAIL)
                list.add(FcQrCodeType.BUSINESS_CARD_PHONE)
                list.add(FcQrCodeType.BUSINESS_CARD_LINKEDIN)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NUCLEIC_ACID_CODE)) {
                list.add(FcQrCodeType.NUCLEIC_ACID_CODE)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.QR_CODE_EXTENSION_1)) {
                list.add(FcQrCodeType.CULT_SIGN_IN)
                list.add(FcQrCodeType.MULTI_MEDIA)
            }
            return Single.just(list)
        }
    }

    override fun setWeatherException(exception: Int): Completable {
        // Gated on SETTING_WEATHER_DISPLAY rather than WEATHER, and only the low byte of exception
        // is sent.
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SETTING_WEATHER_DISPLAY)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return connector.noResponseOperation(FcProtocolPacket(0x2, 0x67, byteArrayOf(exception.toByte())))
            .doOnComplete {
                // Clearing the cache makes the next setWeather send even if its data is unchanged;
                // it runs only on completion, so a failed send leaves the cache as it was.
                lastWeatherKeyData = null
            }
    }

    override fun setWeather(
        city: String,
        updateTimestamp: Long,
        weatherToday: FcWeatherToday,
        weatherForecasts: List<FcWeatherForecast>?
    ): Completable {
        val deviceInfo = configFeature.deviceInfo
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.WEATHER)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            // The forecast flag is read from the device at call time, so the same arguments can
            // encode differently on different devices.
            val packet = encodeWeather(
                city,
                updateTimestamp,
                weatherToday,
                weatherForecasts,
                deviceInfo.isSupportFeature(FcDeviceInfo.Feature.WEATHER_FORECAST)
            )
            // Only keyData is compared, not the whole packet, against the last completed send; a
            // match completes at once with no connector traffic.
            return if (Arrays.equals(packet.keyData, lastWeatherKeyData)) {
                //no need to update
                Completable.complete()
            } else {
                connector.noResponseOperation(packet)
                    .doOnComplete {
                        // The cache is written only after the send completes, so a failed or
                        // disposed send is repeated in full on the next call.
                        lastWeatherKeyData = packet.keyData
                    }
            }
        }
    }

    override fun release() {
        // After this the weather cache is no longer cleared on reconnect.
        stateSubscription.dispose()
        audioDevice.release()
    }

    override fun requestAlarms(): Single<List<FcAlarm>> {
        // No feature check here: alarms are requested from every device, unlike schedules,
        // contacts or habits.
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x03),
            FcProtocolPacket(0x02, 0x04)
        ).map(AlarmListParser())
    }

    override fun setAlarms(alarms: List<FcAlarm>?): Completable {
        // A null list is handed to encodeAlarms unchanged; how it is encoded is up to that
        // function.
        return connector.noResponseOperation(encodeAlarms(alarms))
    }

    override fun requestSchedules(): Single<List<FcSchedule>> {
        // The schedule read, the schedule write and setAllowDeviceModifySchedule all check the
        // SCHEDULE flag first.
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SCHEDULE)) {
            return Single.error(FcUnSupportFeatureException())
        }
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x6B),
            FcProtocolPacket(0x02, 0x6C)
        ).map(ScheduleListParser())
    }

    override fun setSchedules(schedules: List<FcSchedule>?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SCHEDULE)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return connector.noResponseOperation(encodeSchedules(schedules))
    }

    /**
     * Shares the SCHEDULE feature with the schedule calls. The payload is a single byte, 1 to allow
     * and 0 to deny.
     */
    override fun setAllowDeviceModifySchedule(allow: Boolean): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SCHEDULE)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return connector.noResponseOperation(
            FcProtocolPacket(
                0x02, 0x71.toByte(), byteArrayOf(
                    if (allow) {
                        0x01
                    } else {
                        0x00
                    }
                )
            )
        )
    }

    override fun requestContacts(): Single<List<FcContacts>> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.CONTACTS)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // singleOrError makes the result fail if ContactsOperation completes without an item
            // or emits more than one.
            return connector.operation(ContactsOperation()).singleOrError()
        }
    }

    override fun setContacts(contacts: List<FcContacts>?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.CONTACTS)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // encodeContacts yields a list of packets that FcGroupNoResponseOperation sends as one
        // group; ignoreElements keeps only completion or error.
        val packets = encodeContacts(contacts)
        return connector.operation(FcGroupNoResponseOperation(packets)).ignoreElements()
    }

    override fun setHabits(habits: List<FcHabit>?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.HABIT)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Same group pattern as setContacts, with the packets built by encodeHabits.
        val packets = encodeHabits(habits)
        return connector.operation(FcGroupNoResponseOperation(packets)).ignoreElements()
    }

    override fun requestHabits(): Single<List<FcHabit>> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.HABIT)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // Like requestContacts, this fails unless HabitOperation emits exactly one list.
            return connector.operation(HabitOperation()).singleOrError()
        }
    }

    override fun requestUiInfo(): Single<FcUiInfo> {
        // No feature check; UiInfoDecoder is called on the reply packet inside a lambda rather
        // than passed as a mapper object like the other parsers.
        return connector.singleResponseOperation(
            FcProtocolPacket(0x02, 0x43),
            FcProtocolPacket(0x02, 0x44),
        ).map { UiInfoDecoder(it) }
    }

    override fun requestDialPushInfo(): Single<FcDialPushInfo> {
        // deviceInfo is read once and handed to both parse paths, so the parse uses the same
        // snapshot that passed the DIAL_PUSH check.
        val deviceInfo = configFeature.deviceInfo
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.DIAL_PUSH)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // The dial info response is combined with the LCD shape. If the shape request fails
            // for any reason, including FcUnSupportFeatureException for LCD_SHAPE, the error is
            // dropped and the dial info is parsed with a null shape instead.
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x52),
                FcProtocolPacket(0x02, 0x53),
            ).flatMap { packet ->
                requestLcdShape()
                    .map(DialPushInfoMapper(packet, deviceInfo))
                    .onErrorReturn { parseDialPushInfo(packet, null, deviceInfo) }
            }
        }
    }

    /**
     * Although marked deprecated, requestDialPushInfo still calls this for the LCD shape, so
     * removing or changing it alters that call too.
     */
    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    override fun requestLcdShape(): Single<FcLcdShape> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.LCD_SHAPE)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x7D),
                FcProtocolPacket(0x02, 0x7E),
            ).map(LcdShapeParser())
        }
    }

    override fun setDialComponent(position: Int, components: ByteArray?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.DIAL_COMPONENT)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            // With null or empty components the payload is just the position byte; otherwise it is
            // position, a count byte, then the components, so position 2 with three components
            // gives five bytes: 2, 3 and the three component bytes.
            val packet = if (components.isNullOrEmpty()) {
                FcProtocolPacket(0x02, 0x70, byteArrayOf(position.toByte()))
            } else {
                val data = ByteArray(2 + components.size)
                data[0] = position.toByte()
                data[1] = components.size.toByte()
                System.arraycopy(components, 0, data, 2, components.size)
                FcProtocolPacket(0x02, 0x70, data)
            }
            return connector.noResponseOperation(packet)
        }
    }

    override fun requestLatestHealthData(): Single<FcHealthDataResult> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.REQUEST_LATEST_HEALTH)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // configFeature.deviceInfo is read again inside map, when the reply arrives, rather
            // than reusing the value checked above.
            return connector.singleResponseOperation(
                FcProtocolPacket(0x05, 0x42),
                FcProtocolPacket(0x05, 0x43),
            ).map { parseHealthData(it, configFeature.deviceInfo) }
        }
    }

    override fun requestSupportGameTypes(): Single<IntArray> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.GAME)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // IntArrayParser decodes the reply into the game types; the sport UI call below uses
            // ShortArrayParser instead.
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x72),
                FcProtocolPacket(0x02, 0x73),
            ).map(IntArrayParser())
        }
    }

    override fun requestGamePushInfo(): Single<List<FcGameSpace>> {
        // Gated on GAME_PUSH, not on GAME like the other game calls.
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.GAME_PUSH)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x76),
                FcProtocolPacket(0x02, 0x77),
            ).map(GameSpaceListParser())
        }
    }

    override fun requestHighestGameRecords(type: Int): Single<List<FcGameData>> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.GAME)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // Devices with SINGLE_GAME_RECORD are asked for one game type directly. Older devices
            // return all records, and the list is filtered by type on this side.
            if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SINGLE_GAME_RECORD)) {
                // Only the low byte of type is sent on this path.
                return connector.singleResponseOperation(
                    FcProtocolPacket(
                        0x02, 0x90.toByte(), byteArrayOf(
                            type.toByte()
                        )
                    ), FcProtocolPacket(0x02, 0x91.toByte())
                ).map(GameDataListParser())
            } else {
                // GameDataTypeFilter(type) keeps, from the full list, the records for the
                // requested type.
                return connector.singleResponseOperation(
                    FcProtocolPacket(0x02, 0x74),
                    FcProtocolPacket(0x02, 0x75),
                ).map(GameDataTypeFilter(type))
            }
        }
    }

    override fun setGameRankingTrends(trends: List<FcGameRankingTrend>): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.GAME)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // The size check throws IllegalArgumentException at call time, after the GAME check but
        // before any stream exists; 60 entries give a 241-byte payload.
        require(trends.size <= 60) { "list size must<=60" }
        // Layout is a count byte then four bytes per trend: gameType as two big-endian bytes, then
        // the low byte of ranking and of trend. Two trends give 9 bytes, and gameType 258 becomes
        // 0x01 0x02.
        val data = ByteArray(1 + 4 * trends.size)
        data[0] = trends.size.toByte()
        for (i in 0 until trends.size) {
            val position = 1 + i * 4
            val trend = trends[i]
            data[position] = ((trend.gameType shr 8) and 0xff).toByte()
            data[position + 1] = (trend.gameType and 0xff).toByte()
            data[position + 2] = trend.ranking.toByte()
            data[position + 3] = trend.trend.toByte()
        }
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x8F.toByte(), data))
    }

    override fun requestSupportSportUiTypes(): Single<IntArray> {
        // Both sport calls share the SPORT_PUSH flag.
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_PUSH)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x80.toByte()),
                FcProtocolPacket(0x02, 0x81.toByte()),
            ).map(ShortArrayParser())
        }
    }

    override fun requestSportPushInfo(): Single<List<FcSportSpace>> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SPORT_PUSH)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0x82.toByte()),
                FcProtocolPacket(0x02, 0x83.toByte()),
            ).map(SportSpaceListParser())
        }
    }

    override fun setLockScreen(lock: Boolean, password: ByteArray): Single<Boolean> {
        // The password check throws before the support check, so a wrong-length password fails
        // with an exception even on a device that lacks SCREEN_LOCK.
        require(password.size == 6) { "password must be length 6" }
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SCREEN_LOCK)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // Payload is seven bytes: the lock flag, then the six password bytes in order.
            val data = ByteArray(7)
            data[0] = if (lock) 0x01.toByte() else 0x00.toByte()
            System.arraycopy(password, 0, data, 1, 6)
            return connector.singleResponseOperation(
                FcProtocolPacket(
                    0x02, 0x68,
                    data
                ), FcProtocolPacket(
                    0x02, 0x69,
                )
            ).map(ZeroStateParser)
        }
    }

    override fun setLockGame(
        lock: Boolean,
        password: ByteArray,
        startTime: Int,
        endTime: Int
    ): Single<Boolean> {
        // The same ordering applies here: the length check throws before the GAME check.
        require(password.size == 6) { "password must be length 6" }
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.GAME)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            // Eleven bytes: lock flag, six password bytes, then startTime and endTime as two
            // big-endian bytes each; startTime 1320 becomes 0x05 0x28. Only the low 16 bits of
            // each time are kept.
            val data = ByteArray(11)
            data[0] = if (lock) 0x01.toByte() else 0x00.toByte()
            System.arraycopy(password, 0, data, 1, 6)
            data[7] = ((startTime shr 8) and 0xff).toByte()
            data[8] = (startTime and 0xff).toByte()
            data[9] = ((endTime shr 8) and 0xff).toByte()
            data[10] = (endTime and 0xff).toByte()
            // Unlike setLockScreen, the reply here is read with ZeroFlagParser.
            return connector.singleResponseOperation(
                FcProtocolPacket(
                    0x02, 0x8D.toByte(),
                    data
                ), FcProtocolPacket(
                    0x02, 0x8E.toByte(),
                )
            ).map(ZeroFlagParser)
        }
    }

    override fun setCustomLabels(labels: List<String>?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.CUSTOM_LABEL)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            // Only the first three labels are used; a missing or null label counts as length zero,
            // and each label is cut to the first 64 bytes of its UTF-8 encoding.
            val data0 = labels?.getOrNull(0)?.toByteArray()
            val length0 = (data0?.size ?: 0).coerceAtMost(64)

            val data1 = labels?.getOrNull(1)?.toByteArray()
            val length1 = (data1?.size ?: 0).coerceAtMost(64)

            val data2 = labels?.getOrNull(2)?.toByteArray()
            val length2 = (data2?.size ?: 0).coerceAtMost(64)

            // Each label takes one length byte plus its bytes, so the size is 3 plus the three
            // lengths; labels ["ab"] give five bytes: 2, 'a', 'b', 0, 0.
            val data = ByteArray(3 + length0 + length1 + length2)
            var pos = 0
            data[pos++] = length0.toByte()
            if (data0 != null && length0 > 0) {
                System.arraycopy(data0, 0, data, pos, length0)
                pos += length0
            }
            data[pos++] = length1.toByte()
            if (data1 != null && length1 > 0) {
                System.arraycopy(data1, 0, data, pos, length1)
                pos += length1
            }
            data[pos++] = length2.toByte()
            if (data2 != null && length2 > 0) {
                // pos is not advanced after the last label because nothing follows it.
                System.arraycopy(data2, 0, data, pos, length2)
            }

            return connector.noResponseOperation(
                FcProtocolPacket(0x02, 0x9F.toByte(), data)
            )
        }
    }

    override fun requestPowerSaveMode(): Single<FcPowerSaveMode> {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.POWER_SAVE_MODE)) {
            return Single.error(FcUnSupportFeatureException())
        } else {
            return connector.singleResponseOperation(
                FcProtocolPacket(0x02, 0xA7.toByte()),
                FcProtocolPacket(0x02, 0xA8.toByte()),
            ).map(PowerSaveModeParser())
        }
    }

    override fun setPowerSaveMode(mode: FcPowerSaveMode): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.POWER_SAVE_MODE)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            val data =
                if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.POWER_SAVE_PERIOD)) {
                    ByteArray(5).apply {
                        this[0] = if (mode.isEnabled) 1.toByte() else 0.toByte()
                        with(BytesModel) {
                            // clampMinute comes from BytesModel, brought into scope by with; its
                            // result is sent in place of the raw mode values.
                            val start = clampMinute(mode.start)
                            this@apply[1] = ((start shr 8) and 0xff).toByte()
                            this@apply[2] = (start and 0xff).toByte()
                            val end = clampMinute(mode.end)
                            this@apply[3] = ((end shr 8) and 0xff).toByte()
                            this@apply[4] = (end and 0xff).toByte()
                        }
                    }
                } else {
                    ByteArray(1).apply {
                        this[0] = if (mode.isEnabled) 1.toByte() else 0.toByte()
                    }
                }
            return connector.noResponseOperation(
                FcProtocolPacket(0x02, 0xA9.toByte(), data)
            )
        }
    }

    override fun setAliAgentData(data: ByteArray): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.ALI_AGENT)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            val maxLength = 381 //最大数据长度
            // Data is split into chunks of at most maxLength bytes; 800 bytes give times 3 with
            // chunks of 381, 381 and 38 bytes. Empty data gives times 0 and a group with no
            // packets.
            val times: Int = ceil(data.size.toFloat() / maxLength).toInt()
            val packets = ArrayList<FcProtocolPacket>(times)
            for (i in 0 until times) {
                // Only the last chunk can be shorter; every earlier chunk is exactly maxLength.
                val length =
                    if (i == times - 1) data.size - maxLength * (times - 1) else maxLength
                // Each chunk carries a six-byte header ahead of its data, so a full chunk's
                // payload is 387 bytes.
                val itemData = ByteArray(6 + length).apply {
                    this[0] = times.toByte()//Total number of data packets
                    this[1] = i.toByte()//Current packet index
                    this[2] = ((data.size shr 8) and 0xff).toByte()//Total data length Mb
                    this[3] = (data.size and 0xff).toByte()//Total data length Lb
                    this[4] = ((length shr 8) and 0xff).toByte()//The length of current data Mb
                    this[5] = (length and 0xff).toByte()//The length of current data Lb
                }
                System.arraycopy(data, maxLength * i, itemData, 6, length)
                packets.add(FcProtocolPacket(0x02, 0x9D.toByte(), itemData))
            }
            // The chunks go out as one group in the order they were built.
            return connector.operation(FcGroupNoResponseOperation(packets)).ignoreElements()
        }
    }

    override fun observerAliAgentData(): Observable<ByteArray> {
        // Each subscriber sees the connector's protocol packets that pass Cmd2Key98Filter, wrapped
        // by PacketBytesObservable to give byte arrays.
        return PacketBytesObservable(
            connector.observerProtocolPacket()
                .filter(Cmd2Key98Filter())
        )
    }

    /**
     * These getters query the delegate on every access instead of holding a copied value.
     */
    override val isAudioDeviceAutoBond get() = audioDevice.autoBond

    override fun setAudioDeviceAutoBond(auto: Boolean) {
        audioDevice.autoBond = auto
    }

    override val isAudioDeviceSupport get() = audioDevice.isSupported()

    override fun observerAudioDeviceSupport() = audioDevice.observeSupported()

    override val audioDeviceAddress get() = audioDevice.currentAddress()

    override fun observerAudioDeviceAddress() = audioDevice.observeAddress()

    /**
     * Unbinds whatever address the delegate reports at the moment of the call.
     */
    override fun unbindAudioDevice() =
        audioDevice.unbind(address = audioDevice.currentAddress())

    override fun observerGpsHotStartUpdateState(): Observable<Int> {
        // Without gpsHotStartFeature this throws at call time instead of returning an error
        // Observable; updateGpsHotStart behaves the same way.
        return gpsHotStartFeature?.observeState()
            ?: throw NullPointerException("Not settings FcBuiltInFeatures.gpsHotStartProvider")
    }

    override fun updateGpsHotStart(force: Boolean): Completable {
        return gpsHotStartFeature?.update(force)
            ?: throw NullPointerException("Not settings FcBuiltInFeatures.gpsHotStartProvider")
    }

    override fun openGSensorData(): Observable<FcGSensorData> {
        // No feature check is made; the stream from GSensorOperation is returned as is.
        return connector.operation(GSensorOperation())
    }
}
