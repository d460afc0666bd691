package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.CheckResult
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
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherException
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.utils.Optional
import com.pritezo.fitcloud.sdk.v2.utils.annotation.IndeterminateApi
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcSettingsFeature {

    /**
     * Time settings
     * @param year Year
     * @param month Month [1,12]
     * @param day   Day [1,31]
     * @param hour  Hour [0,23]
     * @param minute Minute [0,59]
     * @param second Second [0,59]
     */
    @CheckResult
    fun setTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Completable

    /**
     * Set the time as the current system time
     */
    @CheckResult
    fun setTime(): Completable

    /**
     * Request device upgrade
     *
     * @return firmware id
     */
    @CheckResult
    fun requestEnterDfu(): Single<Int>

    /**
     * Set language
     *
     * @param languageType LanguageType
     * @see [FcDeviceLanguage]
     */
    @CheckResult
    fun setLanguage(languageType: Byte): Completable

    /**
     * Query device language
     *
     * @return languageType LanguageType
     * @see [FcDeviceLanguage]
     */
    @IndeterminateApi
    @CheckResult
    fun requestLanguage(): Single<Byte>

    /**
     * Set exercise objectives
     *
     * @param step  [step goal] (Set to 0 to not change)
     * @param distance [sports target distance] (unit cm) (Set to 0 to not change)
     * @param calorie [sports target calories] (unit cal) (Set to 0 to not change)
     */
    @CheckResult
    fun setExerciseGoal(step: Int, distance: Int, calorie: Int): Completable

    /**
     * @param goal [data]
     */
    @CheckResult
    fun setExerciseGoal(goal: FcExerciseGoal): Completable

    /**
     * Inquire about exercise goals
     */
    @IndeterminateApi
    @CheckResult
    fun requestExerciseGoal(): Single<FcExerciseGoal>

    /**
     * Request Device Power
     *
     * @return power level, value range (0-100 %)
     */
    @CheckResult
    fun requestBattery(): Single<FcBatteryStatus>

    /**
     * Device unbinding
     *
     * Restore factory settings, but will not restart the Bluetooth connection.
     *
     * Turn off A10 audio Bluetooth before restoring factory settings, then turn on.
     */
    @CheckResult
    fun unbindUser(): Single<Boolean>

    /**
     * Restore factory settings and restart
     */
    @CheckResult
    fun deviceReset(): Completable

    /**
     * Device Shutdown
     */
    @CheckResult
    fun deviceShutdown(): Completable

    /**
     * Device restart
     */
    @CheckResult
    fun deviceReboot(): Completable

    /**
     * Send QR Code
     *
     *  Note: QR code is only applicable to OLED screen
     *
     * @param type QR Codes Type
     * @param content QR code content
     */
    @CheckResult
    fun setQrCode(@FcQrCodeType type: Int, content: String): Completable

    /**
     * Query the QR codes supported by the device
     *
     * @return QR Codes List
     * @see [FcQrCodeType]
     */
    @CheckResult
    fun requestSupportQrCodes(): Single<List<Int>>

    /**
     * Weather issues
     *
     * @param exception Exception code
     */
    @CheckResult
    fun setWeatherException(@FcWeatherException exception: Int): Completable

    /**
     * Weather back writing
     *
     * @param city City Name
     * @param updateTimestamp [updated time] (unit ime)
     * @param weatherToday Today's weather
     * @param weatherForecasts Weather forecasts
     */
    @CheckResult
    fun setWeather(city: String, updateTimestamp: Long, weatherToday: FcWeatherToday, weatherForecasts: List<FcWeatherForecast>?): Completable

    /**
     * This is the read side of setAlarms, and it uses the same element type, so a fetched list can
     * be edited and written back.
     */
    @CheckResult
    fun requestAlarms(): Single<List<FcAlarm>>

    /**
     * The list is nullable, so callers may pass null as well as an empty list.
     */
    @CheckResult
    fun setAlarms(alarms: List<FcAlarm>?): Completable

    /**
     * This is the read side of setSchedules, with the same FcSchedule element type.
     */
    @CheckResult
    fun requestSchedules(): Single<List<FcSchedule>>

    /**
     * Schedules are nullable like alarms. setAllowDeviceModifySchedule is a separate call.
     */
    @CheckResult
    fun setSchedules(schedules: List<FcSchedule>?): Completable

    /**
     * Application inquiry whether the equipment console allows changes in the daily plan
     */
    @CheckResult
    fun setAllowDeviceModifySchedule(allow: Boolean): Completable

    /**
     * This is the read side of setContacts, with the same FcContacts element type.
     */
    @CheckResult
    fun requestContacts(): Single<List<FcContacts>>

    /**
     * The list is nullable, so both null and an empty list are accepted.
     */
    @CheckResult
    fun setContacts(contacts: List<FcContacts>?): Completable

    /**
     * This is the write side of requestHabits. Note that the setter is declared first here, unlike
     * the other pairs.
     */
    @CheckResult
    fun setHabits(habits: List<FcHabit>?): Completable

    @CheckResult
    fun requestHabits(): Single<List<FcHabit>>

    /**
     * Query the names of all dial spaces and sports spaces configured for the device
     */
    @CheckResult
    fun requestUiInfo(): Single<FcUiInfo>

    /**
     * Request Dial Push Information
     *
     * Used by the device to query the page style, offset and buffering time of the current dial.
     */
    @CheckResult
    fun requestDialPushInfo(): Single<FcDialPushInfo>

    /**
     * Deprecated without a level defaults to WARNING, so existing callers still compile but get a
     * warning.
     */
    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    @CheckResult
    fun requestLcdShape(): Single<FcLcdShape>

    /**
     * Set dial component information,
     * The device can modify the dial component location when the dial.
     * Need to query FcDeviceInfo.Feature.DIAL_COMPONENT before setting it.
     *
     * @param position [position]
     * @param components [component info list]
     */
    @CheckResult
    fun setDialComponent(position: Int, components: ByteArray?): Completable

    /**
     * A Single, so it emits one FcHealthDataResult or an error, never a stream.
     */
    @CheckResult
    fun requestLatestHealthData(): Single<FcHealthDataResult>

    /**
     * Query device-supported game types
     *
     * @return Game type list
     * @see [FcGameType]
     */
    @CheckResult
    fun requestSupportGameTypes(): Single<IntArray>

    /**
     * Query game push information
     *
     * Devices are used to query the style, offset and refresh time of game interface.
     * Support multiple game spaces
     *
     */
    @CheckResult
    fun requestGamePushInfo(): Single<List<FcGameSpace>>

    /**
     * Query local game type records
     *
     * @param type The game type you want to query
     */
    @CheckResult
    fun requestHighestGameRecords(type: Int): Single<List<FcGameData>>

    /**
     * Setting the trend of game ranking
     *
     */
    @CheckResult
    fun setGameRankingTrends(trends: List<FcGameRankingTrend>): Completable

    /**
     * Lock game
     *
     * @return True if lock successfully
     */
    @CheckResult
    fun setLockGame(lock: Boolean, password: ByteArray, startTime: Int, endTime: Int): Single<Boolean>

    /**
     * This is the sport counterpart of requestSupportGameTypes, returning type codes as a
     * primitive IntArray.
     */
    @CheckResult
    fun requestSupportSportUiTypes(): Single<IntArray>

    /**
     * This is the sport counterpart of requestGamePushInfo. It returns a list because
     * requestUiInfo covers several sport spaces.
     */
    @CheckResult
    fun requestSportPushInfo(): Single<List<FcSportSpace>>

    /**
     * Lock LCD screen
     *
     * @return True if lock successfully
     */
    @CheckResult
    fun setLockScreen(lock: Boolean, password: ByteArray): Single<Boolean>

    /**
     * The labels are nullable, so null and an empty list are both accepted.
     */
    @CheckResult
    fun setCustomLabels(labels: List<String>?): Completable

    /**
     * Request power saving mode
     *
     * @return [FcPowerSaveMode]
     */
    @CheckResult
    fun requestPowerSaveMode(): Single<FcPowerSaveMode>

    /**
     * Set power saving mode
     *
     * @param mode [FcPowerSaveMode]
     */
    @CheckResult
    fun setPowerSaveMode(mode: FcPowerSaveMode): Completable

    /**
     * Set Ali agent data
     */
    @CheckResult
    fun setAliAgentData(data: ByteArray): Completable

    /**
     * Observe Ali agent data
     */
    @CheckResult
    fun observerAliAgentData(): Observable<ByteArray>

    /**
     * Get whether the audio device is bonded automatically
     */
    val isAudioDeviceAutoBond: Boolean

    /**
     * Set whether the audio device is bonded automatically
     */
    fun setAudioDeviceAutoBond(auto: Boolean)

    /**
     * Get the support status of audio devices
     */
    val isAudioDeviceSupport: Boolean

    /**
     * This is the stream form of isAudioDeviceSupport, for reacting to changes instead of reading
     * the property once.
     */
    @CheckResult
    fun observerAudioDeviceSupport(): Observable<Boolean>

    /**
     * @see observerAudioDeviceAddress
     */
    val audioDeviceAddress: String?

    /**
     * Get the mac address of the bound audio device, if none, get null.
     */
    @CheckResult
    fun observerAudioDeviceAddress(): Observable<Optional<String>>

    /**
     * Unbind the audio device.
     */
    @CheckResult
    fun unbindAudioDevice(): Completable

    /**
     * Emits Int state codes while updateGpsHotStart runs. Subscribe first so early states are not
     * missed.
     */
    @CheckResult
    fun observerGpsHotStartUpdateState(): Observable<Int>

    @CheckResult
    fun updateGpsHotStart(force: Boolean): Completable

    /**
     * Get data from g sensor
     */
    @CheckResult
    fun openGSensorData(): Observable<FcGSensorData>
}
