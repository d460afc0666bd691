/*
 * Declares the contract for reading, watching and writing the watch's settings groups. Each group
 * has three members: a synchronous getter for the current value, an observer stream of values, and
 * a setter that returns a Completable. Device info is the exception, since it has only a property
 * and an observer and no setter. The companion's Byte constants are one distinct identifier per
 * group, and they match the element type of observerAnyChanged. The deprecated getBytes returns a
 * nullable raw array beside the typed models.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult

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

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * Implementations must supply every member, since none of them has a default body.
 */
interface FcConfigFeature {

    /**
     * Returns nothing, so any result can reach callers only through the getters and the observer
     * streams.
     */
    fun refresh()

    /**
     * Declared as a read-only property rather than a get function, and no matching setter exists,
     * so callers cannot write device info through this interface.
     */
    val deviceInfo: FcDeviceInfo

    /**
     * CheckResult makes lint flag any call whose returned stream is dropped, which applies to
     * every observer and setter below.
     */
    @CheckResult
    fun observerDeviceInfo(): Observable<FcDeviceInfo>

    /**
     * The return type is non-null, so an implementation must produce a value even before any data
     * has been received.
     */
    fun getNotificationConfig(): FcNotificationConfig

    @CheckResult
    fun observerNotificationConfig(): Observable<FcNotificationConfig>

    @CheckResult
    fun setNotificationConfig(config: FcNotificationConfig): Completable

    fun getPageConfig(): FcPageConfig

    @CheckResult
    fun observerPageConfig(): Observable<FcPageConfig>

    @CheckResult
    fun setPageConfig(config: FcPageConfig): Completable

    fun getFunctionConfig(): FcFunctionConfig

    @CheckResult
    fun observerFunctionConfig(): Observable<FcFunctionConfig>

    @CheckResult
    fun setFunctionConfig(config: FcFunctionConfig): Completable

    fun getHealthMonitorConfig(): FcHealthMonitorConfig

    @CheckResult
    fun observerHealthMonitorConfig(): Observable<FcHealthMonitorConfig>

    @CheckResult
    fun setHealthMonitorConfig(config: FcHealthMonitorConfig): Completable

    fun getSedentaryConfig(): FcSedentaryConfig

    @CheckResult
    fun observerSedentaryConfig(): Observable<FcSedentaryConfig>

    @CheckResult
    fun setSedentaryConfig(config: FcSedentaryConfig): Completable

    fun getDrinkWaterConfig(): FcDrinkWaterConfig

    @CheckResult
    fun observerDrinkWaterConfig(): Observable<FcDrinkWaterConfig>

    @CheckResult
    fun setDrinkWaterConfig(config: FcDrinkWaterConfig): Completable

    fun getBloodPressureConfig(): FcBloodPressureConfig

    @CheckResult
    fun observerBloodPressureConfig(): Observable<FcBloodPressureConfig>

    @CheckResult
    fun setBloodPressureConfig(config: FcBloodPressureConfig): Completable

    fun getTurnWristLightingConfig(): FcTurnWristLightingConfig

    @CheckResult
    fun observerTurnWristLightingConfig(): Observable<FcTurnWristLightingConfig>

    @CheckResult
    fun setTurnWristLightingConfig(config: FcTurnWristLightingConfig): Completable

    fun getHeartRateAlarmConfig(): FcHeartRateAlarmConfig

    @CheckResult
    fun observerHeartRateAlarmConfig(): Observable<FcHeartRateAlarmConfig>

    @CheckResult
    fun setHeartRateAlarmConfig(config: FcHeartRateAlarmConfig): Completable

    fun getBloodPressureAlarmConfig(): FcBloodPressureAlarmConfig

    @CheckResult
    fun observerBloodPressureAlarmConfig(): Observable<FcBloodPressureAlarmConfig>

    @CheckResult
    fun setBloodPressureAlarmConfig(config: FcBloodPressureAlarmConfig): Completable

    fun getDNDConfig(): FcDNDConfig

    @CheckResult
    fun observerDNDConfig(): Observable<FcDNDConfig>

    @CheckResult
    fun setDNDConfig(config: FcDNDConfig): Completable

    fun getWomenHealthConfig(): FcWomenHealthConfig

    @CheckResult
    fun observerWomenHealthConfig(): Observable<FcWomenHealthConfig>

    @CheckResult
    fun setWomenHealthConfig(config: FcWomenHealthConfig): Completable

    fun getProtectionReminderConfig(): FcProtectionReminderConfig

    @CheckResult
    fun observerProtectionReminderConfig(): Observable<FcProtectionReminderConfig>

    @CheckResult
    fun setProtectionReminderConfig(config: FcProtectionReminderConfig): Completable

    fun getHandWashingReminderConfig(): FcHandWashingReminderConfig

    @CheckResult
    fun observerHandWashingReminderConfig(): Observable<FcHandWashingReminderConfig>

    @CheckResult
    fun setHandWashingReminderConfig(config: FcHandWashingReminderConfig): Completable

    fun getScreenVibrateConfig(): FcScreenVibrateConfig

    @CheckResult
    fun observerScreenVibrateConfig(): Observable<FcScreenVibrateConfig>

    @CheckResult
    fun setScreenVibrateConfig(config: FcScreenVibrateConfig): Completable

    /**
     * Emits Byte values. The TYPE_ constants in the companion are the only Byte identifiers
     * declared here, so a subscriber can compare each emission against them to decide which getter
     * to re-read.
     */
    @CheckResult
    fun observerAnyChanged(): Observable<Byte>

    /**
     * The result may be null, so callers must handle that case instead of assuming an array.
     */
    @Deprecated(message = "In order to be compatible with the old version, it will be deleted in the future, please do not use")
    fun getBytes(): ByteArray?

    companion object {
        // All sixteen values are distinct, so any one can be matched against a single emitted Byte
        // without ambiguity.
        const val TYPE_DEVICE_INFO: Byte = 0x11
        const val TYPE_NOTIFICATION_CONFIG: Byte = 0x14
        const val TYPE_PAGE_CONFIG: Byte = 0x17
        const val TYPE_FUNCTION_CONFIG: Byte = 0x1a
        const val TYPE_HEALTH_MONITOR_CONFIG: Byte = 0x24
        const val TYPE_SEDENTARY_CONFIG: Byte = 0x27
        const val TYPE_DRINK_WATER_CONFIG: Byte = 0x2a
        // Listed out of numeric order: 0x30 comes before 0x2d on the next line. Sorting or
        // inserting entries must keep each value unchanged.
        const val TYPE_BLOOD_PRESSURE_CONFIG: Byte = 0x30
        const val TYPE_TURN_WRIST_LIGHTING_CONFIG: Byte = 0x2d
        const val TYPE_HEART_RATE_ALARM_CONFIG: Byte = 0x48
        const val TYPE_BLOOD_PRESSURE_ALARM_CONFIG: Byte = 0x4b
        const val TYPE_DND_CONFIG: Byte = 0x4e
        const val TYPE_WOMEN_HEALTH_CONFIG: Byte = 0x59
        const val TYPE_PROTECTION_REMINDER_CONFIG: Byte = 0x5c
        const val TYPE_HAND_WASHING_REMINDER_CONFIG: Byte = 0x64
        const val TYPE_SCREEN_VIBRATE_CONFIG: Byte = 0x7a
    }
}
