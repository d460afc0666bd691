package com.pritezo.fitcloud.sdk.v2.features

import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.base.InternalStorage
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.util.ObservableRetryDelay
import com.pritezo.fitcloud.sdk.util.getByteArray
import com.pritezo.fitcloud.sdk.util.putByteArray
import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcDrinkWaterConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHandWashingReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHealthMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHeartRateAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcPageConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcProtectionReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcScreenVibrateConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcSedentaryConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcTurnWristLightingConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcWomenHealthConfig
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber

/**
 * @see FcConfigFeature
 */
internal class ConfigFeatureImpl(
        private val connector: FcBaseConnector,
        internalStorage: InternalStorage,
        @FcBuiltInFeatures.CacheFlag private val cacheFlags: Int,
) : FcAbsResponseOperation<Unit>(), FcConfigFeature, ConfigDataSource {

    companion object {
        private const val TAG = "Fc#ConfigFeature"
        private const val KEY_PREFIX = "config2_"
        const val WEATHER_SWITCH_KEY = "weather_switch2"

        /**
         * Each type owns one power-of-two bit that cacheFlags tests. For example, cacheFlags 5 (1
         * | 4) persists notification and function configs.
         */
        private val typeFlags = mapOf<Byte, Int>(
                20.toByte() to 1, // notification
                23.toByte() to 2, // page
                26.toByte() to 4, // function
                36.toByte() to 8, // health monitor
                39.toByte() to 16, // sedentary
                42.toByte() to 32, // drink water
                48.toByte() to 64, // blood pressure
                45.toByte() to 128, // turn wrist lighting
                72.toByte() to 256, // heart rate alarm
                75.toByte() to 512, // blood pressure alarm
                78.toByte() to 1024, // DND
                89.toByte() to 2048, // women health
                92.toByte() to 4096, // protection reminder
                100.toByte() to 8192, // hand washing reminder
                122.toByte() to 16384, // screen vibrate
        )

        /**
         * Example: type 20 is stored under "config2_20".
         */
        private fun keyOf(type: Byte): String {
            return KEY_PREFIX + type
        }
    }

    private val sharedPreferences: SharedPreferences = internalStorage.sharedPreferences

    /**
     * Device info is always read from and written to preferences, whatever cacheFlags holds.
     */
    override var deviceInfo: FcDeviceInfo =
            FcDeviceInfo(getByteArray(sharedPreferences, keyOf(17)))
        private set

    private val cache = HashMap<Byte, ByteArray?>()
    private val refreshTypeSubject = PublishSubject.create<Byte>()
    private val messageSubscription: Disposable
    private var refreshDisposable: Disposable? = null

    //region Observable cage function
    private inline fun <T : Any> observerChanged(type: Byte, crossinline block: () -> T): Observable<T> {
        // A PublishSubject does not replay, so subscribers get nothing until the next change of
        // this type. distinctUntilChanged also drops emissions whose model equals the previous
        // one.
        return refreshTypeSubject.filter { it == type }
            .map { block() }
            .distinctUntilChanged()
    }

    override fun observerAnyChanged(): Observable<Byte> {
        return refreshTypeSubject
    }

    override fun refresh() {
        // Only one refresh runs at a time; a new call cancels the one in flight.
        refreshDisposable?.dispose()
        // The retry predicate is false for BleDisconnectedException, so a dropped link is not
        // handled like other errors.
        refreshDisposable = connector.operation(this)
            .retryWhen(ObservableRetryDelay(3, 3000) { it !is BleDisconnectedException })
            .subscribe({
                Timber.tag(TAG).i("refresh success")
            }) {
                Timber.tag(TAG).w(it, "refresh failed")
            }
    }

    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    override fun getBytes(): ByteArray? =
            lastData
    //endregion

    init {
        //Fill the cache with existing data
        if (cacheFlags != 0) {
            // Only the types selected in cacheFlags are preloaded; the others stay absent and
            // their getters see null until the first reply.
            typeFlags.forEach {
                if (FlagUtil.isFlagEnabled(cacheFlags, it.value)) {
                    cache[it.key] = getByteArray(sharedPreferences, keyOf(it.key))
                }
            }
        }
        // A device message of type 41 triggers a full re-read of all config items.
        messageSubscription = connector.observerFcMessage()
            .filter { it.type == 41 }
            .subscribe {
                refresh()
            }
    }

    /**
     * Reading and writing of configuration items
     */

    override fun observerDeviceInfo(): Observable<FcDeviceInfo> {
        return observerChanged(17) {
            deviceInfo
        }
    }

    override fun getNotificationConfig(): FcNotificationConfig {
        return FcNotificationConfig(cache[20])
    }

    override fun observerNotificationConfig(): Observable<FcNotificationConfig> {
        return observerChanged(20) {
            getNotificationConfig()
        }
    }

    override fun setNotificationConfig(config: FcNotificationConfig): Completable {
        return writeConfig(20, config)
    }

    override fun getPageConfig(): FcPageConfig {
        return FcPageConfig(cache[23])
    }

    override fun observerPageConfig(): Observable<FcPageConfig> {
        return observerChanged(23) {
            getPageConfig()
        }
    }

    override fun setPageConfig(config: FcPageConfig): Completable {
        return writeConfig(23, config)
    }

    override fun getFunctionConfig(): FcFunctionConfig {
        return FcFunctionConfig(cache[26])
    }

    override fun observerFunctionConfig(): Observable<FcFunctionConfig> {
        return observerChanged(26) {
            getFunctionConfig()
        }
    }

    override fun setFunctionConfig(config: FcFunctionConfig): Completable {
        //Weather switch cannot be stored in the device for the time being and must be stored locally
        if (!deviceInfo.isSupportFeature(279)) {
            val weatherSwitch = config.isFlagEnabled(5)
            // Preferences are written only when the stored value differs.
            if (weatherSwitch != sharedPreferences.getBoolean(WEATHER_SWITCH_KEY, false)) {
                sharedPreferences.edit()
                    .putBoolean(WEATHER_SWITCH_KEY, weatherSwitch)
                    .apply()
            }
        }
        return writeConfig(26, config)
    }

    override fun getHealthMonitorConfig(): FcHealthMonitorConfig {
        return FcHealthMonitorConfig(cache[36])
    }

    override fun observerHealthMonitorConfig(): Observable<FcHealthMonitorConfig> {
        return observerChanged(36) {
            getHealthMonitorConfig()
        }
    }

    override fun setHealthMonitorConfig(config: FcHealthMonitorConfig): Completable {
        return writeConfig(36, config)
    }

    override fun getSedentaryConfig(): FcSedentaryConfig {
        return FcSedentaryConfig(cache[39])
    }

    override fun observerSedentaryConfig(): Observable<FcSedentaryConfig> {
        return observerChanged(39) {
            getSedentaryConfig()
        }
    }

    override fun setSedentaryConfig(config: FcSedentaryConfig): Completable {
        return writeConfig(39, config)
    }

    override fun getDrinkWaterConfig(): FcDrinkWaterConfig {
        return FcDrinkWaterConfig(cache[42])
    }

    override fun observerDrinkWaterConfig(): Observable<FcDrinkWaterConfig> {
        return observerChanged(42) {
            getDrinkWaterConfig()
        }
    }

    override fun setDrinkWaterConfig(config: FcDrinkWaterConfig): Completable {
        return writeConfig(42, config)
    }

    override fun getBloodPressureConfig(): FcBloodPressureConfig {
        return FcBloodPressureConfig(cache[48])
    }

    override fun observerBloodPressureConfig(): Observable<FcBloodPressureConfig> {
        return observerChanged(48) {
            getBloodPressureConfig()
        }
    }

    override fun setBloodPressureConfig(config: FcBloodPressureConfig): Completable {
        return writeConfig(48, config)
    }

    override fun getTurnWristLightingConfig(): FcTurnWristLightingConfig {
        return FcTurnWristLightingConfig(cache[45])
    }

    override fun observerTurnWristLightingConfig(): Observable<FcTurnWristLightingConfig> {
        return observerChanged(45) {
            getTurnWristLightingConfig()
        }
    }

    override fun setTurnWristLightingConfig(config: FcTurnWristLightingConfig): Completable {
        return writeConfig(45, config)
    }

    override fun getHeartRateAlarmConfig(): FcHeartRateAlarmConfig {
        return FcHeartRateAlarmConfig(cache[72])
    }

    override fun observerHeartRateAlarmConfig(): Observable<FcHeartRateAlarmConfig> {
        return observerChanged(72) {
            getHeartRateAlarmConfig()
        }
    }

    override fun setHeartRateAlarmConfig(config: FcHeartRateAlarmConfig): Completable {
        // The feature check rejects the write before anything is sent to the device.
        if (deviceInfo.isUnSupportFeature(260)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(72, config)
    }

    override fun getBloodPressureAlarmConfig(): FcBloodPressureAlarmConfig {
        return FcBloodPressureAlarmConfig(cache[75])
    }

    override fun observerBloodPressureAlarmConfig(): Observable<FcBloodPressureAlarmConfig> {
        return observerChanged(75) {
            getBloodPressureAlarmConfig()
        }
    }

    override fun setBloodPressureAlarmConfig(config: FcBloodPressureAlarmConfig): Completable {
        if (deviceInfo.isUnSupportFeature(261)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(75, config)
    }

    override fun getDNDConfig(): FcDNDConfig {
        return FcDNDConfig(cache[78])
    }

    override fun observerDNDConfig(): Observable<FcDNDConfig> {
        return observerChanged(78) {
            getDNDConfig()
        }
    }

    override fun setDNDConfig(config: FcDNDConfig): Completable {
        if (deviceInfo.isUnSupportFeature(264)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(78, config)
    }

    override fun getWomenHealthConfig(): FcWomenHealthConfig {
        return FcWomenHealthConfig(cache[89])
    }

    override fun observerWomenHealthConfig(): Observable<FcWomenHealthConfig> {
        return observerChanged(89) {
            getWomenHealthConfig()
        }
    }

    override fun setWomenHealthConfig(config: FcWomenHealthConfig): Completable {
        if (deviceInfo.isUnSupportFeature(11)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(89, config)
    }

    override fun getProtectionReminderConfig(): FcProtectionReminderConfig {
        return FcProtectionReminderConfig(cache[92])
    }

    override fun observerProtectionReminderConfig(): Observable<FcProtectionReminderConfig> {
        return observerChanged(92) {
            getProtectionReminderConfig()
        }
    }

    override fun setProtectionReminderConfig(config: FcProtectionReminderConfig): Completable {
        if (deviceInfo.isUnSupportFeature(273)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(92, config)
    }

    override fun getHandWashingReminderConfig(): FcHandWashingReminderConfig {
        return FcHandWashingReminderConfig(cache[100])
    }

    override fun observerHandWashingReminderConfig(): Observable<FcHandWashingReminderConfig> {
        return observerChanged(100) {
            getHandWashingReminderConfig()
        }
    }

    override fun setHandWashingReminderConfig(config: FcHandWashingReminderConfig): Completable {
        if (deviceInfo.isUnSupportFeature(277)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(100, config)
    }

    override fun getScreenVibrateConfig(): FcScreenVibrateConfig {
        return FcScreenVibrateConfig(cache[122])
    }

    override fun observerScreenVibrateConfig(): Observable<FcScreenVibrateConfig> {
        return observerChanged(122) {
            getScreenVibrateConfig()
        }
    }

    override fun setScreenVibrateConfig(config: FcScreenVibrateConfig): Completable {
        if (deviceInfo.isUnSupportFeature(17)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(122, config)
    }
    //endregion


    private fun writeConfig(type: Byte, config: BytesModel): Completable {
        //The write key is type - 2, except type 122 which is written with type + 1
        val key = when (type) {
            122.toByte() -> (type + 1).toByte()
            else -> (type - 2).toByte()
        }
        return noResponseOperation(
                connector,
                FcProtocolPacket(
                        2,
                        key,
                        config.getProtocolBytes(deviceInfo))
        ).doOnComplete {
            config.bytes?.let { saveItem(type, it, null) }
        }
    }

    /**
     * A read request uses cmd 2, key 32; the reply comes back as cmd 2, key 33, which updateAll
     * requires.
     */
    override fun getSend(): FcProtocolPacket
        = FcProtocolPacket(
                2,
                32,
                null
        )

    override fun getReceive(): FcProtocolPacket
        = FcProtocolPacket(
                2,
                33,
                null
        )

    private var lastData: ByteArray? = null

    override var receiveCompose: ObservableTransformer<FcProtocolPacket, Unit>? = ObservableTransformer<FcProtocolPacket, Unit> { upstream ->
        upstream.map {
            updateAll(it)
        }
    }

    private fun updateAll(packet: FcProtocolPacket) {
        // Any packet other than the expected reply fails the stream with IllegalArgumentException.
        if (packet.cmdId.toInt() != 2 || packet.keyId.toInt() != 33) {
            throw IllegalArgumentException()
        }
        // lastData is set even when the reply carries no data, so getBytes can return null after a
        // refresh.
        lastData = packet.keyData
        val allData = packet.keyData ?: return

        val editor = sharedPreferences.edit()
        //noinspection ConstantConditions
        var update = false
        val t1 = System.currentTimeMillis()
        update = update or parseAll(editor, allData)
        // Preferences are applied once here only when at least one item changed.
        if (update) {
            editor.apply()
        }
        Timber.tag(TAG).i("updateAll %d,%b", System.currentTimeMillis() - t1, update)
    }

    private fun parseAll(editor: Editor, data: ByteArray): Boolean {
        var update = false

        val reader = PacketReader(data)
        try {
            //read DeviceInfo
            val deviceInfoPacket = reader.readPacketOfType(17)
                ?: throw IllegalStateException()
            if (!deviceInfo.bytes.contentEquals(deviceInfoPacket.data)) {
                deviceInfo = FcDeviceInfo(deviceInfoPacket.data)
                refreshTypeSubject.onNext(deviceInfoPacket.type)
                update = true
                putByteArray(editor, keyOf(17), deviceInfoPacket.data)
            }
            Timber.tag(TAG).i("_deviceInfo:%s", deviceInfo.toString())

            //read Special Items
            update = update or parseSpecialItem(reader, 20, editor)
            update = update or parseSpecialItem(reader, 23, editor)
            update = update or parseSpecialItem(reader, 26, editor)
            update = update or parseSpecialItem(reader, 36, editor)
            update = update or parseSpecialItem(reader, 39, editor)
            update = update or parseSpecialItem(reader, 42, editor)
            update = update or parseSpecialItem(reader, 48, editor)
            update = update or parseSpecialItem(reader, 45, editor)

            //read left items
            while (true) {
                // Every remaining item is saved in the order it appears, until the reader returns
                // null.
                val packet = reader.readPacket() ?: break
                update = update or saveItem(packet.type, packet.data, editor)
            }
        } catch (e: IllegalStateException) {
            Timber.tag(TAG).w(e)
        }
        return update
    }

    private fun parseSpecialItem(reader: PacketReader, type: Byte, editor: Editor): Boolean {
        val packet = reader.readPacketOfType(type)
            ?: throw IllegalStateException()
        val data = when (type) {//Weather switch cannot be stored in the device for the time being and is cached locally first.
            26.toByte() -> applyWeatherSwitch(packet.data)
            else -> packet.data
        }
        return saveItem(packet.type, data, editor)
    }

    private fun applyWeatherSwitch(data: ByteArray): ByteArray {
        // When the device supports the weather switch, its own bytes are used unchanged.
        if (deviceInfo.isSupportFeature(279)) {
            return data
        } else {
            return FcFunctionConfig.Builder(data).apply {
                // Otherwise flag 5 is overwritten with the locally stored switch, which is false
                // if it was never set.
                setFlagEnabled(5, sharedPreferences.getBoolean(WEATHER_SWITCH_KEY, false))
            }.bytes
        }
    }

    private fun saveItem(type: Byte, data: ByteArray, editor: Editor?): Boolean {
        // A null cache entry never equals non-null data, so the first value seen for a type always
        // counts as a change and is emitted.
        if (cache[type].contentEquals(data)) {
            return false
        }
        cache[type] = data
        refreshTypeSubject.onNext(type)
        // The memory cache and subscribers are updated for every changed type, but the bytes are
        // persisted only when the type's bit is set in cacheFlags, and only then is true returned.
        if (FlagUtil.isFlagEnabled(cacheFlags, typeFlags[type] ?: return false)) {
            val e: Editor = editor ?: sharedPreferences.edit()
            // When an editor is passed in, it is applied here as well as by the caller.
            return putByteArray(e, keyOf(type), data).run {
                apply()
                true
            }
        }
        return false
    }

    override fun release() {
        // Both subscriptions are disposed, but refreshTypeSubject is not completed, so existing
        // observers get no completion signal.
        messageSubscription.dispose()
        refreshDisposable?.dispose()
    }
}
