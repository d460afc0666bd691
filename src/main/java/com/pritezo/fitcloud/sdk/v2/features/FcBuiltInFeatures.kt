/*
 * Collects the switches the SDK reads when it builds its automatic controls. The Boolean flags
 * turn each control on or off, gpsHotStartProvider brings in its feature when set, and cacheFlags
 * picks config types by bits.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.IntDef

/**
 * Options for the controls the SDK runs by itself once connected (FcSDK.Builder.setBuiltInFeatures).
 * Without it nothing but the time is set automatically, and no config is cached.
 */
class FcBuiltInFeatures {

    /**
     * The config types kept in preferences across connections, as [CacheFlag] bits. Device info is
     * always kept.
     */
    @CacheFlag
    var cacheFlags: Int = 0

    /**
     * Enables GPS hot start (assisted ephemeris) updates; null leaves the feature out.
     */
    var gpsHotStartProvider: FcGpsHotStartProvider? = null

    /**
     * Set the watch's time after each connection and before each sync.
     */
    var autoSetTime: Boolean = true

    /**
     * Push the phone's language to the watch.
     */
    var autoSetLanguage: Boolean = false

    /**
     * Answer the watch's media keys (play, pause, volume) and silent mode requests.
     */
    var mediaControl: Boolean = false

    /**
     * Answer the watch's music state and info requests.
     */
    var musicControl: Boolean = false

    /**
     * Forward incoming calls to the watch and answer its hang-up requests.
     */
    var telephonyControl: Boolean = false

    /**
     * flag = true lets lint accept values combined with or, such as NOTIFICATION or DND = 1 or
     * 1024 = 1025, besides the single constants listed.
     */
    @IntDef(
        flag = true,
        value = [
            CacheFlag.NOTIFICATION,
            CacheFlag.PAGE,
            CacheFlag.FUNCTION,
            CacheFlag.HEALTH_MONITOR,
            CacheFlag.SEDENTARY,
            CacheFlag.DRINK_WATER,
            CacheFlag.BLOOD_PRESSURE,
            CacheFlag.TURN_WRIST_LIGHTING,
            CacheFlag.HEART_RATE_ALARM,
            CacheFlag.BLOOD_PRESSURE_ALARM,
            CacheFlag.DND,
            CacheFlag.WOMEN_HEALTH,
            CacheFlag.PROTECTION_REMINDER,
            CacheFlag.HAND_WASHING_REMINDER,
            CacheFlag.SCREEN_VIBRATE]
    )
    /**
     * BINARY retention keeps the annotation in class files for lint checks in dependent code, but
     * it is not visible through reflection.
     */
    @Retention(AnnotationRetention.BINARY)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
    annotation class CacheFlag {
        /**
         * Each constant is a distinct power of two, so any set fits in one Int. Test a bit with
         * (cacheFlags and CacheFlag.DND) != 0; all fifteen together make 32767.
         */
        companion object {
            const val NOTIFICATION = 1
            const val PAGE = 2
            const val FUNCTION = 4
            const val HEALTH_MONITOR = 8
            const val SEDENTARY = 16
            const val DRINK_WATER = 32
            const val BLOOD_PRESSURE = 64
            const val TURN_WRIST_LIGHTING = 128
            const val HEART_RATE_ALARM = 256
            const val BLOOD_PRESSURE_ALARM = 512
            const val DND = 1024
            const val WOMEN_HEALTH = 2048
            const val PROTECTION_REMINDER = 4096
            const val HAND_WASHING_REMINDER = 8192
            /**
             * A new type would take the next free bit, 32768, and needs adding to the IntDef list
             * above for lint to accept it.
             */
            const val SCREEN_VIBRATE = 16384
        }
    }
}
