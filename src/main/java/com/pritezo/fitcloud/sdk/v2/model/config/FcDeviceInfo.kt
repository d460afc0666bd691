/*
 * Decodes a device-information byte block into version strings and capability checks. The
 * constructor sizes the model with getValidLength, so the declared length is never below 38 bytes.
 * Feature constants encode their bit group by numeric range. Values below 0x100 go to the flags
 * FlagUtil reads at position 9, values from 0x100 to 0x1FF go to position 37, and values from
 * 0x200 up go to the counted extended bytes starting at byte 39. isSupportFeature does that
 * routing, and isSupportNotification and getIcType are built on it, so all of them read the same
 * bytes.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import androidx.annotation.IntDef
import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Passing getValidLength(initBytes) as the length means a null or short array still gets a
 * declared length of at least MIN_LENGTH; the flag readers below each return false when bytes is
 * null.
 */
class FcDeviceInfo(initBytes: ByteArray?) : BytesModel(getValidLength(initBytes), initBytes) {

    /**
     * The four version strings come from getHexStr with the pairs (0, 6), (14, 6), (20, 4) and
     * (24, 4).
     */
    val project
        get() = getHexStr(0, 6)

    val patch
        get() = getHexStr(14, 6)

    val flash
        get() = getHexStr(20, 4)

    val app
        get() = getHexStr(24, 4)

    /**
     * Some features report their support with an inverted bit.
     */
    fun isSupportFeature(@Feature feature: Int): Boolean {
        // Picks the bit group from the feature's numeric range and strips the base off; for
        // example HEART_RATE_ALARM (0x104) is not below SETTING_BASE but is below EXTENDED_BASE,
        // so it becomes setting index 4.
        val supported = when {
            // Covers 0 to 0xFF; subtracting BASIC_BASE (0) leaves the value unchanged, so GPS (24)
            // checks legacy index 24.
            feature < SETTING_BASE -> {
                isLegacyFeatureSupported(feature - BASIC_BASE)
            }
            feature < EXTENDED_BASE -> {
                isSettingFeatureSupported(feature - SETTING_BASE)
            }
            else -> {
                // Everything from 0x200 up lands here; for example GSENSOR_DATA (0x204) becomes
                // extended index 4.
                isExtendedFeatureSupported(feature - EXTENDED_BASE)
            }
        }
        // The inversion comes after the lookup, so a cleared bit means support for these three.
        // When bytes is null the lookup yields false, so these three come out true while every
        // other feature comes out false.
        return when (feature) {
            Feature.DIAL_CUSTOM,
            Feature.SETTING_PAGE_CONFIG,
            Feature.SETTING_DIAL_COMPONENT -> {
                !supported
            }
            else -> supported
        }
    }

    fun isSupportPage(@FcPageConfig.Flag flag: Int): Boolean {
        // With no bytes no page is supported; otherwise the page flag is tested in the group
        // FlagUtil reads at position 13.
        val b = bytes ?: return false
        return FlagUtil.isFlagEnabled(b, 13, flag)
    }

    fun isSupportNotification(@FcNotificationConfig.Flag flag: Int): Boolean {
        // Branches are tried in order and the first match returns, so any flag whose value lies in
        // the TELEPHONY..FACEBOOK range is reported true before a later branch is checked; that
        // range depends on the numeric order of the FcNotificationConfig constants.
        when (flag) {
            in FcNotificationConfig.Flag.TELEPHONY..FcNotificationConfig.Flag.FACEBOOK,
            FcNotificationConfig.Flag.PINTEREST,
            FcNotificationConfig.Flag.WHATSAPP,
            FcNotificationConfig.Flag.LINE,
            FcNotificationConfig.Flag.KAKAO,
            FcNotificationConfig.Flag.OTHERS_APP -> return true
            // ANCS_EXTRA already implies email support; only without it does the ANCS_EMAIL
            // setting bit decide.
            FcNotificationConfig.Flag.EMAIL -> {
                return if (!isSupportFeature(Feature.ANCS_EXTRA)) {
                    isSupportFeature(Feature.ANCS_EMAIL)
                } else {
                    true
                }
            }
            FcNotificationConfig.Flag.TELEGRAM,
            FcNotificationConfig.Flag.VIBER -> {
                return if (!isSupportFeature(Feature.ANCS_EXTRA)) {
                    isSupportFeature(Feature.ANCS_VIBER_TELEGRAM)
                } else {
                    true
                }
            }
            // These apps have no bit of their own and follow ANCS_EXTRA alone.
            FcNotificationConfig.Flag.TWITTER,
            FcNotificationConfig.Flag.LINKEDIN,
            FcNotificationConfig.Flag.INSTAGRAM,
            FcNotificationConfig.Flag.FACEBOOK_MESSENGER,
            FcNotificationConfig.Flag.SKYPE,
            FcNotificationConfig.Flag.SNAPCHAT -> return isSupportFeature(Feature.ANCS_EXTRA)
            FcNotificationConfig.Flag.HIKE,
            FcNotificationConfig.Flag.YOUTUBE -> return isSupportFeature(Feature.ANCS_HIKE_YOUTUBE)
            // These three are reported through the TELEPHONY_MISSED setting bit (index 32).
            FcNotificationConfig.Flag.APPLE_MUSIC,
            FcNotificationConfig.Flag.ZOOM,
            FcNotificationConfig.Flag.TIKTOK -> return isSupportFeature(Feature.TELEPHONY_MISSED)
            else -> return false
        }
    }

    fun getIcType(): IcType {
        return when {
            // PLATFORM_6621 (legacy bit 15) is checked before PLATFORM_8762C (bit 8), so a device
            // with both bits set reports IC_6621. Neither bit, or null bytes, gives IC_UNKNOWN.
            isSupportFeature(Feature.PLATFORM_6621) -> {
                IcType.IC_6621
            }
            isSupportFeature(Feature.PLATFORM_8762C) -> {
                IcType.IC_8762C
            }
            else -> {
                IcType.IC_UNKNOWN
            }
        }
    }

    enum class IcType {
        IC_UNKNOWN,
        IC_8762C,
        IC_6621,
    }

    /**
     * Indexes above 31 are rejected before FlagUtil is called, which limits this group to 32
     * flags.
     */
    fun isLegacyFeatureSupported(index: Int): Boolean {
        val b = bytes ?: return false
        if (index > 31) return false
        return FlagUtil.isFlagEnabled(b, 9, index)
    }

    /**
     * Accepts indexes up to 47, i.e. 48 flags, which matches POWER_SAVE_PERIOD (0x100 + 47) as the
     * highest setting constant.
     */
    fun isSettingFeatureSupported(index: Int): Boolean {
        val b = bytes ?: return false
        if (index > 47) return false
        return FlagUtil.isFlagEnabled(b, 37, index)
    }

    /**
     * Byte 38 holds the count of extended feature bytes, which start at byte 39.
     */
    fun isExtendedFeatureSupported(index: Int): Boolean {
        val b = bytes ?: return false
        // With fewer than 40 bytes, the count byte 38 or the first extended byte 39 is absent, so
        // no extended feature is supported.
        if (b.size < 40) return false
        // count is a signed Byte, so a raw value of 0x80 or more compares as negative and the next
        // check rejects every non-negative index.
        val count = b[38]
        // Each unit of count covers 8 indexes. With count 1 only indexes 0 to 7 pass, so
        // GSENSOR_DATA (index 4) passes but index 8 does not.
        if (index / 8 >= count) return false
        // Stops a count larger than the bytes actually received; for example, with count 3 in a
        // 41-byte array, index 16 would need byte 41 and is rejected.
        if (39 + index / 8 >= b.size) return false
        // For index 4 this reads byte 39 with mask 1 shl 4 = 0x10. For index 7 the mask is 0x80,
        // and the sign-extended Int keeps bit 7, so the masked value is 128 and still greater than
        // 0.
        return (b[39 + index / 8].toInt() and (1 shl (index % 8))) > 0
    }

    companion object {

        /**
         * The floor that getValidLength applies to the declared length.
         */
        const val MIN_LENGTH = 38

        const val BASIC_BASE = 0

        /**
         * SETTING_BASE and EXTENDED_BASE split Feature values into the three groups that
         * isSupportFeature routes; a group index is the value minus its base.
         */
        const val SETTING_BASE = 0x100

        const val EXTENDED_BASE = 0x200

        /**
         * Null, or any array under 38 bytes, gives 38; for example 20 bytes gives 38 and 45 bytes
         * gives 45.
         */
        fun getValidLength(byteArray: ByteArray?) = if (byteArray == null) {
            MIN_LENGTH
        } else {
            if (byteArray.size < MIN_LENGTH) {
                MIN_LENGTH
            } else {
                byteArray.size
            }
        }
    }

    @IntDef(
        flag = true, value = [
            Feature.HEART_RATE, Feature.OXYGEN, Feature.BLOOD_PRESSURE, Feature.RESPIRATORY_RATE,
            Feature.WEATHER, Feature.ECG, Feature.SPORT, Feature.WECHAT_SPORT,
            Feature.PLATFORM_8762C, Feature.DYNAMIC_HEART_RATE, Feature.TEMPERATURE, Feature.WOMEN_HEALTH,
            Feature.SPEECH_RECOGNITION, Feature.PRESSURE, Feature.GAME, Feature.PLATFORM_6621,
            Feature.DFU_FIRMWARE_SILENT, Feature.SCREEN_VIBRATE, Feature.DIAL_CUSTOM, Feature.SPORT_PUSH,
            Feature.SPORT_CONNECTIVITY, Feature.BLOOD_PRESSURE_AIR_PUMP, Feature.MEASURE_DATA_SYNCABLE,
            Feature.GPS,
            Feature.SETTING_PAGE_CONFIG, Feature.ANCS_EMAIL, Feature.ANCS_VIBER_TELEGRAM, Feature.STEP_EXTRA,
            Feature.HEART_RATE_ALARM, Feature.BLOOD_PRESSURE_ALARM, Feature.ANCS_EXTRA, Feature.DIAL_PUSH,
            Feature.DND, Feature.REQUEST_LATEST_HEALTH, Feature.TP_UPGRADE, Feature.NEW_NOTIFICATION_PROTOCOL,
            Feature.NEW_SLEEP_PROTOCOL, Feature.CHANGE_CONFIG_IT_SELF, Feature.MOCK_ECG, Feature.CONTACTS,
            Feature.TI_ECG, Feature.PROTECTION_REMINDER, Feature.HEALTH_MONITOR_CONFIG_INTERVAL,
            Feature.SEDENTARY_CONFIG_INTERVAL,
            Feature.WEATHER_FORECAST,
            Feature.HAND_WASHING_REMINDER,
            Feature.SETTING_DEVICE_NAME,
            Feature.SETTING_WEATHER_DISPLAY,
            Feature.SCREEN_LOCK,
            Feature.CUSTOM_FIND_PHONE_AUDIO,
            Feature.SCHEDULE,
            Feature.ANCS_HIKE_YOUTUBE,
            Feature.DIAL_MULTIPLE,
            Feature.DIAL_COMPONENT,
            Feature.GUI,
            Feature.GAME_PUSH,
            Feature.TELEPHONY_MISSED,
            Feature.QR_CODE_CONNECT,
            Feature.LCD_SHAPE,
            Feature.COLLECTION_CODE,
            Feature.BUSINESS_CARD,
            Feature.SINGLE_GAME_RECORD,
            Feature.SETTING_DIAL_COMPONENT,
            Feature.NUCLEIC_ACID_CODE,
            Feature.HABIT,
            Feature.INTERNAL_QR_CODE_EXTENSION_1,
            Feature.SONG_PUSH,
            Feature.ALI_AGENT,
            Feature.CUSTOM_LABEL,
            Feature.GET_SUPPORT_QR_CODE,
            Feature.POWER_SAVE_MODE,
            Feature.POWER_SAVE_PERIOD,
            Feature.PHOTOVOLTAIC, Feature.QR_CODE_EXTENSION_1, Feature.CRICKET_MATCH,
            Feature.GPS_HOT_START, Feature.GSENSOR_DATA
        ]
    )
    @Retention(AnnotationRetention.BINARY)
    annotation class Feature {
        companion object {
            const val HEART_RATE = 0
            const val OXYGEN = 1
            const val BLOOD_PRESSURE = 2

            @Deprecated("No device support anymore")
            const val RESPIRATORY_RATE = 3
            const val WEATHER = 4
            const val ECG = 5
            const val SPORT = 6

            const val WECHAT_SPORT = 7
            const val PLATFORM_8762C = 8
            const val DYNAMIC_HEART_RATE = 9
            const val TEMPERATURE = 10
            const val WOMEN_HEALTH = 11
            const val SPEECH_RECOGNITION = 12
            const val PRESSURE = 13
            const val GAME = 14
            const val PLATFORM_6621 = 15
            const val DFU_FIRMWARE_SILENT = 16
            const val SCREEN_VIBRATE = 17
            const val DIAL_CUSTOM = 18
            const val SPORT_PUSH = 19
            const val SPORT_CONNECTIVITY = 20
            const val BLOOD_PRESSURE_AIR_PUMP = 21
            const val MEASURE_DATA_SYNCABLE = 22
            /**
             * Legacy index 23 has no constant.
             */
            const val GPS = 24

            /**
             * BASIC_BASE is 0, so this is 0x100, setting index 0, one of the three inverted bits.
             */
            const val SETTING_PAGE_CONFIG = BASIC_BASE + SETTING_BASE
            const val ANCS_EMAIL = 1 + SETTING_BASE
            const val ANCS_VIBER_TELEGRAM = 2 + SETTING_BASE
            const val STEP_EXTRA = 3 + SETTING_BASE
            const val HEART_RATE_ALARM = 4 + SETTING_BASE
            const val BLOOD_PRESSURE_ALARM = 5 + SETTING_BASE
            const val ANCS_EXTRA = 6 + SETTING_BASE
            const val DIAL_PUSH = 7 + SETTING_BASE
            const val DND = 8 + SETTING_BASE
            const val REQUEST_LATEST_HEALTH = 9 + SETTING_BASE
            const val TP_UPGRADE = 10 + SETTING_BASE
            const val NEW_NOTIFICATION_PROTOCOL = 11 + SETTING_BASE
            const val NEW_SLEEP_PROTOCOL = 12 + SETTING_BASE
            const val CHANGE_CONFIG_IT_SELF = 13 + SETTING_BASE
            const val MOCK_ECG = 14 + SETTING_BASE
            const val CONTACTS = 15 + SETTING_BASE
            const val TI_ECG = 16 + SETTING_BASE
            const val PROTECTION_REMINDER = 17 + SETTING_BASE
            const val HEALTH_MONITOR_CONFIG_INTERVAL = 18 + SETTING_BASE
            const val SEDENTARY_CONFIG_INTERVAL = 19 + SETTING_BASE
            const val WEATHER_FORECAST = 20 + SETTING_BASE
            const val HAND_WASHING_REMINDER = 21 + SETTING_BASE
            const val SETTING_DEVICE_NAME = 22 + SETTING_BASE
            const val SETTING_WEATHER_DISPLAY = 23 + SETTING_BASE
            const val SCREEN_LOCK = 24 + SETTING_BASE
            const val CUSTOM_FIND_PHONE_AUDIO = 25 + SETTING_BASE
            const val SCHEDULE = 26 + SETTING_BASE
            const val ANCS_HIKE_YOUTUBE = 27 + SETTING_BASE
            const val DIAL_MULTIPLE = 28 + SETTING_BASE
            const val DIAL_COMPONENT = 29 + SETTING_BASE
            const val GUI = 30 + SETTING_BASE
            const val GAME_PUSH = 31 + SETTING_BASE
            const val TELEPHONY_MISSED = 32 + SETTING_BASE
            const val QR_CODE_CONNECT = 33 + SETTING_BASE
            const val LCD_SHAPE = 34 + SETTING_BASE
            const val COLLECTION_CODE = 35 + SETTING_BASE
            const val BUSINESS_CARD = 36 + SETTING_BASE
            const val SINGLE_GAME_RECORD = 37 + SETTING_BASE
            const val SETTING_DIAL_COMPONENT = 38 + SETTING_BASE
            const val NUCLEIC_ACID_CODE = 39 + SETTING_BASE
            const val HABIT = 40 + SETTING_BASE
            const val INTERNAL_QR_CODE_EXTENSION_1 = 41 + SETTING_BASE
            const val SONG_PUSH = 42 + SETTING_BASE
            const val ALI_AGENT = 43 + SETTING_BASE
            const val CUSTOM_LABEL = 44 + SETTING_BASE
            const val GET_SUPPORT_QR_CODE = 45 + SETTING_BASE
            const val POWER_SAVE_MODE = 46 + SETTING_BASE
            const val POWER_SAVE_PERIOD = 47 + SETTING_BASE

            /**
             * Extended features count from index 0 at EXTENDED_BASE. Indexes 0 to 4 all sit in
             * byte 39, so the device's count byte must be at least 1 for any of them to be
             * reported.
             */
            const val PHOTOVOLTAIC = EXTENDED_BASE + 0
            const val QR_CODE_EXTENSION_1 = EXTENDED_BASE + 1
            const val CRICKET_MATCH = EXTENDED_BASE + 2
            const val GPS_HOT_START = EXTENDED_BASE + 3
            const val GSENSOR_DATA = EXTENDED_BASE + 4
        }
    }
}
