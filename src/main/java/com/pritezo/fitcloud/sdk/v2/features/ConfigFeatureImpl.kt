/*
 * Keeps a local copy of the watch's configuration items, each held as a byte array under a type
 * byte, and keeps that copy in step with the device. refresh() runs this object as a response
 * operation on the connector: the request in getSend gets a reply that receiveCompose passes to
 * updateAll. parseAll then reads the device info, eight required items in a fixed order and any
 * items left over, and saves each one through saveItem. saveItem updates the in-memory cache,
 * emits the type on refreshTypeSubject, and writes to SharedPreferences only when that type's
 * cache flag is set. Setters send their bytes through writeConfig and store them with saveItem
 * once the write completes. A CONFIG_CHANGED message from the device starts a refresh, and release
 * stops both subscriptions.
 */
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
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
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
        /**
         * Preference keys are this prefix followed by the type byte in decimal, so a type of 5 is
         * stored under "config2_5" and a negative type keeps its minus sign.
         */
        private const val KEY_PREFIX = "config2_"
        /**
         * Holds the weather display switch locally, for devices that lack SETTING_WEATHER_DISPLAY;
         * setFunctionConfig writes it and applyWeatherSwitch reads it back.
         */
        const val WEATHER_SWITCH_KEY = "weather_switch2"

        /**
         * Maps each type that can be persisted to its cache-flag bit. A type that is missing here,
         * device info among them, is never written by saveItem; parseAll persists device info
         * itself.
         */
        private val typeFlags = mapOf<Byte, Int>(
                FcConfigFeature.TYPE_NOTIFICATION_CONFIG to FcBuiltInFeatures.CacheFlag.NOTIFICATION,
                FcConfigFeature.TYPE_PAGE_CONFIG to FcBuiltInFeatures.CacheFlag.PAGE,
                FcConfigFeature.TYPE_FUNCTION_CONFIG to FcBuiltInFeatures.CacheFlag.FUNCTION,
                FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG to FcBuiltInFeatures.CacheFlag.HEALTH_MONITOR,
                FcConfigFeature.TYPE_SEDENTARY_CONFIG to FcBuiltInFeatures.CacheFlag.SEDENTARY,
                FcConfigFeature.TYPE_DRINK_WATER_CONFIG to FcBuiltInFeatures.CacheFlag.DRINK_WATER,
                FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG to FcBuiltInFeatures.CacheFlag.BLOOD_PRESSURE,
                FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG to FcBuiltInFeatures.CacheFlag.TURN_WRIST_LIGHTING,
                FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG to FcBuiltInFeatures.CacheFlag.HEART_RATE_ALARM,
                FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG to FcBuiltInFeatures.CacheFlag.BLOOD_PRESSURE_ALARM,
                FcConfigFeature.TYPE_DND_CONFIG to FcBuiltInFeatures.CacheFlag.DND,
                FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG to FcBuiltInFeatures.CacheFlag.WOMEN_HEALTH,
                FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG to FcBuiltInFeatures.CacheFlag.PROTECTION_REMINDER,
                FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG to FcBuiltInFeatures.CacheFlag.HAND_WASHING_REMINDER,
                FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG to FcBuiltInFeatures.CacheFlag.SCREEN_VIBRATE,
        )

        private fun keyOf(type: Byte): String {
            return KEY_PREFIX + type
        }
    }

    /**
     * Shared by the init preload, the device-info store, the weather switch and saveItem.
     */
    private val sharedPreferences: SharedPreferences = internalStorage.sharedPreferences

    /**
     * Loaded from the stored device-info bytes, so the feature checks in the setters work before
     * the first refresh. Only parseAll replaces it, and only when the device reports different
     * bytes.
     */
    override var deviceInfo: FcDeviceInfo =
            FcDeviceInfo(getByteArray(sharedPreferences, keyOf(FcConfigFeature.TYPE_DEVICE_INFO)))
        private set

    /**
     * Cached bytes for each type, read by every getter. After construction only the types enabled
     * in cacheFlags are filled, so the other getters receive null until a refresh delivers their
     * data.
     */
    private val cache = HashMap<Byte, ByteArray?>()
    /**
     * Emits a type byte whenever saveItem stores new bytes or parseAll sees new device info. A
     * PublishSubject replays nothing, so a new subscriber gets no value until the next change.
     */
    private val refreshTypeSubject = PublishSubject.create<Byte>()
    private val messageSubscription: Disposable
    /**
     * Holds the refresh in flight so that a new refresh() can cancel it first.
     */
    private var refreshDisposable: Disposable? = null

    //region Observable cage function
    private inline fun <T : Any> observerChanged(type: Byte, crossinline block: () -> T): Observable<T> {
        // Each matching emission rebuilds the value from the current cache by calling block.
        // distinctUntilChanged then drops a value that T's equals judges equal to the one before
        // it.
        return refreshTypeSubject.filter { it == type }
            .map { block() }
            .distinctUntilChanged()
    }

    /**
     * Emits the type of every changed item, device info included.
     */
    override fun observerAnyChanged(): Observable<Byte> {
        return refreshTypeSubject
    }

    /**
     * Cancels any earlier refresh, so only the newest request stays active. Failures are only
     * logged, so callers get no error and no completion signal. The retry predicate excludes
     * BleDisconnectedException.
     */
    override fun refresh() {
        refreshDisposable?.dispose()
        refreshDisposable = connector.operation(this)
            .retryWhen(ObservableRetryDelay(3, 3000) { it !is BleDisconnectedException })
            .subscribe({
                Timber.tag(TAG).i("refresh success")
            }) {
                Timber.tag(TAG).w(it, "refresh failed")
            }
    }

    /**
     * Returns the raw keyData of the last response, or null if no response has arrived yet.
     */
    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    override fun getBytes(): ByteArray? =
            lastData
    //endregion

    init {
        //Fill the cache with existing data
        if (cacheFlags != 0) {
            // Only the types whose flag is set in cacheFlags are preloaded from preferences. The
            // others stay out of the cache until parseAll or a setter fills them.
            typeFlags.forEach {
                if (FlagUtil.isFlagEnabled(cacheFlags, it.value)) {
                    cache[it.key] = getByteArray(sharedPreferences, keyOf(it.key))
                }
            }
        }
        // A CONFIG_CHANGED message from the device triggers a full re-read of all config items.
        messageSubscription = connector.observerFcMessage()
            .filter { it.type == FcMessageType.CONFIG_CHANGED }
            .subscribe {
                refresh()
            }
    }

    /**
     * Reading and writing of configuration items
     */

    override fun observerDeviceInfo(): Observable<FcDeviceInfo> {
        // Emits only when parseAll finds device-info bytes that differ from the ones held.
        return observerChanged(FcConfigFeature.TYPE_DEVICE_INFO) {
            deviceInfo
        }
    }

    /**
     * Builds a new model on each call from the cached bytes, and passes null when nothing has been
     * cached for this type. The other getters below follow the same pattern.
     */
    override fun getNotificationConfig(): FcNotificationConfig {
        return FcNotificationConfig(cache[FcConfigFeature.TYPE_NOTIFICATION_CONFIG])
    }

    override fun observerNotificationConfig(): Observable<FcNotificationConfig> {
        return observerChanged(FcConfigFeature.TYPE_NOTIFICATION_CONFIG) {
            getNotificationConfig()
        }
    }

    /**
     * This setter has no feature check and sends straight away, like the page, function, health
     * monitor, sedentary, drink water, blood pressure and wrist lighting setters.
     */
    override fun setNotificationConfig(config: FcNotificationConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_NOTIFICATION_CONFIG, config)
    }

    override fun getPageConfig(): FcPageConfig {
        return FcPageConfig(cache[FcConfigFeature.TYPE_PAGE_CONFIG])
    }

    override fun observerPageConfig(): Observable<FcPageConfig> {
        return observerChanged(FcConfigFeature.TYPE_PAGE_CONFIG) {
            getPageConfig()
        }
    }

    override fun setPageConfig(config: FcPageConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_PAGE_CONFIG, config)
    }

    override fun getFunctionConfig(): FcFunctionConfig {
        return FcFunctionConfig(cache[FcConfigFeature.TYPE_FUNCTION_CONFIG])
    }

    override fun observerFunctionConfig(): Observable<FcFunctionConfig> {
        return observerChanged(FcConfigFeature.TYPE_FUNCTION_CONFIG) {
            getFunctionConfig()
        }
    }

    override fun setFunctionConfig(config: FcFunctionConfig): Completable {
        //Weather switch cannot be stored in the device for the time being and must be stored locally
        if (!deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SETTING_WEATHER_DISPLAY)) {
            // The switch is taken from the requested config, before anything is sent to the
            // device.
            val weatherSwitch = config.isFlagEnabled(FcFunctionConfig.Flag.WEATHER_DISPLAY)
            // The local switch is written as soon as this method is called, not when the
            // Completable is subscribed. It is therefore kept even if the device write later fails
            // or never runs.
            if (weatherSwitch != sharedPreferences.getBoolean(WEATHER_SWITCH_KEY, false)) {
                sharedPreferences.edit()
                    .putBoolean(WEATHER_SWITCH_KEY, weatherSwitch)
                    .apply()
            }
        }
        return writeConfig(FcConfigFeature.TYPE_FUNCTION_CONFIG, config)
    }

    override fun getHealthMonitorConfig(): FcHealthMonitorConfig {
        return FcHealthMonitorConfig(cache[FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG])
    }

    override fun observerHealthMonitorConfig(): Observable<FcHealthMonitorConfig> {
        return observerChanged(FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG) {
            getHealthMonitorConfig()
        }
    }

    override fun setHealthMonitorConfig(config: FcHealthMonitorConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG, config)
    }

    override fun getSedentaryConfig(): FcSedentaryConfig {
        return FcSedentaryConfig(cache[FcConfigFeature.TYPE_SEDENTARY_CONFIG])
    }

    override fun observerSedentaryConfig(): Observable<FcSedentaryConfig> {
        return observerChanged(FcConfigFeature.TYPE_SEDENTARY_CONFIG) {
            getSedentaryConfig()
        }
    }

    override fun setSedentaryConfig(config: FcSedentaryConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_SEDENTARY_CONFIG, config)
    }

    override fun getDrinkWaterConfig(): FcDrinkWaterConfig {
        return FcDrinkWaterConfig(cache[FcConfigFeature.TYPE_DRINK_WATER_CONFIG])
    }

    override fun observerDrinkWaterConfig(): Observable<FcDrinkWaterConfig> {
        return observerChanged(FcConfigFeature.TYPE_DRINK_WATER_CONFIG) {
            getDrinkWaterConfig()
        }
    }

    override fun setDrinkWaterConfig(config: FcDrinkWaterConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_DRINK_WATER_CONFIG, config)
    }

    override fun getBloodPressureConfig(): FcBloodPressureConfig {
        return FcBloodPressureConfig(cache[FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG])
    }

    override fun observerBloodPressureConfig(): Observable<FcBloodPressureConfig> {
        return observerChanged(FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG) {
            getBloodPressureConfig()
        }
    }

    override fun setBloodPressureConfig(config: FcBloodPressureConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG, config)
    }

    override fun getTurnWristLightingConfig(): FcTurnWristLightingConfig {
        return FcTurnWristLightingConfig(cache[FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG])
    }

    override fun observerTurnWristLightingConfig(): Observable<FcTurnWristLightingConfig> {
        return observerChanged(FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG) {
            getTurnWristLightingConfig()
        }
    }

    override fun setTurnWristLightingConfig(config: FcTurnWristLightingConfig): Completable {
        return writeConfig(FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG, config)
    }

    override fun getHeartRateAlarmConfig(): FcHeartRateAlarmConfig {
        return FcHeartRateAlarmConfig(cache[FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG])
    }

    override fun observerHeartRateAlarmConfig(): Observable<FcHeartRateAlarmConfig> {
        return observerChanged(FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG) {
            getHeartRateAlarmConfig()
        }
    }

    override fun setHeartRateAlarmConfig(config: FcHeartRateAlarmConfig): Completable {
        // Fails at once, without contacting the device, when device info marks the feature as
        // unsupported. The other guarded setters below behave the same way.
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.HEART_RATE_ALARM)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG, config)
    }

    override fun getBloodPressureAlarmConfig(): FcBloodPressureAlarmConfig {
        return FcBloodPressureAlarmConfig(cache[FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG])
    }

    override fun observerBloodPressureAlarmConfig(): Observable<FcBloodPressureAlarmConfig> {
        return observerChanged(FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG) {
            getBloodPressureAlarmConfig()
        }
    }

    override fun setBloodPressureAlarmConfig(config: FcBloodPressureAlarmConfig): Completable {
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE_ALARM)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG, config)
    }

    override fun getDNDConfig(): FcDNDConfig {
        return FcDNDConfig(cache[FcConfigFeature.TYPE_DND_CONFIG])
    }

    override fun observerDNDConfig(): Observable<FcDNDConfig> {
        return observerChanged(FcConfigFeature.TYPE_DND_CONFIG) {
            getDNDConfig()
        }
    }

    override fun setDNDConfig(config: FcDNDConfig): Completable {
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.DND)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_DND_CONFIG, config)
    }

    override fun getWomenHealthConfig(): FcWomenHealthConfig {
        return FcWomenHealthConfig(cache[FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG])
    }

    override fun observerWomenHealthConfig(): Observable<FcWomenHealthConfig> {
        return observerChanged(FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG) {
            getWomenHealthConfig()
        }
    }

    override fun setWomenHealthConfig(config: FcWomenHealthConfig): Completable {
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.WOMEN_HEALTH)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG, config)
    }

    override fun getProtectionReminderConfig(): FcProtectionReminderConfig {
        return FcProtectionReminderConfig(cache[FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG])
    }

    override fun observerProtectionReminderConfig(): Observable<FcProtectionReminderConfig> {
        return observerChanged(FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG) {
            getProtectionReminderConfig()
        }
    }

    override fun setProtectionReminderConfig(config: FcProtectionReminderConfig): Completable {
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.PROTECTION_REMINDER)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG, config)
    }

    override fun getHandWashingReminderConfig(): FcHandWashingReminderConfig {
        return FcHandWashingReminderConfig(cache[FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG])
    }

    override fun observerHandWashingReminderConfig(): Observable<FcHandWashingReminderConfig> {
        return observerChanged(FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG) {
            getHandWashingReminderConfig()
        }
    }

    override fun setHandWashingReminderConfig(config: FcHandWashingReminderConfig): Completable {
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.HAND_WASHING_REMINDER)) {//Safety check
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG, config)
    }

    override fun getScreenVibrateConfig(): FcScreenVibrateConfig {
        return FcScreenVibrateConfig(cache[FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG])
    }

    override fun observerScreenVibrateConfig(): Observable<FcScreenVibrateConfig> {
        return observerChanged(FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG) {
            getScreenVibrateConfig()
        }
    }

    override fun setScreenVibrateConfig(config: FcScreenVibrateConfig): Completable {
        // Same guard as the other reminder setters, here for SCREEN_VIBRATE.
        if (deviceInfo.isUnSupportFeature(FcDeviceInfo.Feature.SCREEN_VIBRATE)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return writeConfig(FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG, config)
    }
    //endregion


    private fun writeConfig(type: Byte, config: BytesModel): Completable {
        //The write key is type - 2, except type 122 which is written with type + 1
        val key = when (type) {
            // The arithmetic is done in Int and then narrowed. A type of 10, for example, is sent
            // with key 8, and a type of -127 gives -129, which toByte wraps to 127.
            FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG -> (type + 1).toByte()
            else -> (type - 2).toByte()
        }
        // The payload comes from getProtocolBytes(deviceInfo), so it may depend on the features
        // the device reports. The bytes that are cached are config.bytes, not this payload.
        return noResponseOperation(
                connector,
                FcProtocolPacket(
                        2,
                        key,
                        config.getProtocolBytes(deviceInfo))
        ).doOnComplete {
            // Runs only after a successful send. Passing a null editor makes saveItem open and
            // apply its own editor, and observers of this type are notified. If config.bytes is
            // null, nothing is cached.
            config.bytes?.let { saveItem(type, it, null) }
        }
    }

    /**
     * Read-all request: cmd 2, key 32, no data.
     */
    override fun getSend(): FcProtocolPacket
        = FcProtocolPacket(
                2,
                32,
                null
        )

    /**
     * The reply expected to a getSend request, cmd 2 and key 33, which updateAll checks for again.
     */
    override fun getReceive(): FcProtocolPacket
        = FcProtocolPacket(
                2,
                33,
                null
        )

    /**
     * Written by updateAll before it checks for null, so it can become null again.
     */
    private var lastData: ByteArray? = null

    /**
     * Each reply packet is turned into a call to updateAll. An exception thrown there becomes an
     * error on the stream, which reaches the retry set up in refresh().
     */
    override var receiveCompose: ObservableTransformer<FcProtocolPacket, Unit>? = ObservableTransformer<FcProtocolPacket, Unit> { upstream ->
        upstream.map {
            updateAll(it)
        }
    }

    private fun updateAll(packet: FcProtocolPacket) {
        // Any packet other than cmd 2 with key 33 is rejected with IllegalArgumentException, which
        // parseAll's catch does not handle.
        if (packet.cmdId != 2 || packet.keyId != 33) {
            throw IllegalArgumentException()
        }
        lastData = packet.keyData
        // A reply with no data changes nothing.
        val allData = packet.keyData ?: return

        // One editor is shared by the device-info write and every item saved during this parse.
        val editor = sharedPreferences.edit()
        //noinspection ConstantConditions
        var update = false
        val startTime = System.currentTimeMillis()
        update = update or parseAll(editor, allData)
        // saveItem already applies the editor after each put. This apply is still needed when only
        // the device info changed, because that put is otherwise never committed.
        if (update) {
            editor.apply()
        }
        // Logs the parse time in milliseconds and whether anything was persisted.
        Timber.tag(TAG).i("updateAll %d,%b", System.currentTimeMillis() - startTime, update)
    }

    private fun parseAll(editor: Editor, data: ByteArray): Boolean {
        var update = false

        // Items must be read in sequence from this single reader, so the order of the calls below
        // matters.
        val reader = PacketReader(data)
        try {
            //read DeviceInfo
            val deviceInfoPacket = reader.readPacketOfType(FcConfigFeature.TYPE_DEVICE_INFO)
                ?: throw IllegalStateException()
            // The device info is replaced before any item is parsed, so applyWeatherSwitch and
            // getProtocolBytes see the new features. Observers are notified before the editor is
            // applied.
            if (!deviceInfo.bytes.contentEquals(deviceInfoPacket.data)) {
                deviceInfo = FcDeviceInfo(deviceInfoPacket.data)
                refreshTypeSubject.onNext(deviceInfoPacket.type)
                update = true
                putByteArray(editor, keyOf(FcConfigFeature.TYPE_DEVICE_INFO), deviceInfoPacket.data)
            }
            Timber.tag(TAG).i("_deviceInfo:%s", deviceInfo.toString())

            //read Special Items
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_NOTIFICATION_CONFIG, editor)
            // These eight items must follow the device info in this order. If one is missing,
            // parseSpecialItem throws and the rest of the reply is skipped.
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_PAGE_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_FUNCTION_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_SEDENTARY_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_DRINK_WATER_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG, editor)
            update = update or parseSpecialItem(reader, FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG, editor)

            //read left items
            while (true) {
                // Items left over of any type are stored without weather handling. A type missing
                // from typeFlags is cached and emitted, but it is not persisted and does not count
                // toward update.
                val packet = reader.readPacket() ?: break
                update = update or saveItem(packet.type, packet.data, editor)
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught and logged. Items saved before the failure stay
            // in the cache, have already been emitted and still count in the result.
            Timber.tag(TAG).w(e)
        }
        return update
    }

    private fun parseSpecialItem(reader: PacketReader, type: Byte, editor: Editor): Boolean {
        // A missing item raises IllegalStateException, which is caught in parseAll.
        val packet = reader.readPacketOfType(type)
            ?: throw IllegalStateException()
        // Function config is adjusted before it is compared with the cache, so a weather switch
        // that differs only locally still produces a change.
        val data = when (type) {//Weather switch cannot be stored in the device for the time being and is cached locally first.
            FcConfigFeature.TYPE_FUNCTION_CONFIG -> applyWeatherSwitch(packet.data)
            else -> packet.data
        }
        // Saved under the type reported in the packet, which readPacketOfType looked up by the
        // requested type.
        return saveItem(packet.type, data, editor)
    }

    private fun applyWeatherSwitch(data: ByteArray): ByteArray {
        // Devices that support the setting keep their own weather flag.
        if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SETTING_WEATHER_DISPLAY)) {
            return data
        } else {
            // The device's bytes are copied with only the WEATHER_DISPLAY flag replaced.
            return FcFunctionConfig.Builder(data).apply {
                // Otherwise WEATHER_DISPLAY is overwritten with the locally stored switch, which is
                // false if it was never set.
                setFlagEnabled(FcFunctionConfig.Flag.WEATHER_DISPLAY, sharedPreferences.getBoolean(WEATHER_SWITCH_KEY, false))
            }.bytes
        }
    }

    /**
     * Returns true only when the bytes are persisted; caching and emitting can still happen when
     * it returns false. A null cache entry never equals the data, so the first value for a type is
     * always stored. Bytes identical to the cached ones return false and emit nothing.
     */
    private fun saveItem(type: Byte, data: ByteArray, editor: Editor?): Boolean {
        if (cache[type].contentEquals(data)) {
            return false
        }
        cache[type] = data
        // Emitted after the cache is updated, so observerChanged's block reads the new bytes.
        refreshTypeSubject.onNext(type)
        // A type with no flag entry, or with its flag cleared in cacheFlags, is kept in memory
        // only and returns false.
        if (FlagUtil.isFlagEnabled(cacheFlags, typeFlags[type] ?: return false)) {
            // Setter writes pass null and get their own editor, while parseAll passes its shared
            // one.
            val targetEditor: Editor = editor ?: sharedPreferences.edit()
            // The editor returned by putByteArray is applied at once, even when it is parseAll's
            // shared editor.
            return putByteArray(targetEditor, keyOf(type), data).run {
                apply()
                true
            }
        }
        return false
    }

    /**
     * After this, CONFIG_CHANGED messages no longer start a refresh and any refresh in flight is
     * cancelled. refreshTypeSubject is not completed, so observers receive no terminal event.
     */
    override fun release() {
        messageSubscription.dispose()
        refreshDisposable?.dispose()
    }
}
