/*
 * Wraps a 4-byte bit set of notification sources. The bit logic lives in BytesModel's
 * isFlagEnabledInternal and setFlagEnabledInternal; this class and its Builder only expose them
 * for the positions named in Flag.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import androidx.annotation.IntDef
import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * One enable bit per notification source, as bit positions 0..31 over 4 bytes (bit 0 in the last
 * byte).
 */
class FcNotificationConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    /**
     * Reads the bit at position flag in the bytes this model holds.
     */
    fun isFlagEnabled(@Flag flag: Int): Boolean {
        return isFlagEnabledInternal(flag)
    }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcNotificationConfig {
            return FcNotificationConfig(bytes)
        }

        /**
         * Returns this so calls chain before create.
         */
        fun setFlagEnabled(@Flag flag: Int, enabled: Boolean): Builder {
            setFlagEnabledInternal(flag, enabled)
            return this
        }
    }

    /**
     * Positions as the notification listener and SMS receiver use them; 31 covers unlisted apps.
     */
    @IntDef(
        value = [
            Flag.TELEPHONY, Flag.SMS, Flag.QQ, Flag.WECHAT, Flag.FACEBOOK, Flag.TWITTER, Flag.LINKEDIN,
            Flag.INSTAGRAM, Flag.PINTEREST, Flag.WHATSAPP, Flag.LINE, Flag.FACEBOOK_MESSENGER, Flag.KAKAO,
            Flag.SKYPE, Flag.EMAIL, Flag.TELEGRAM, Flag.VIBER, Flag.CALENDAR, Flag.SNAPCHAT, Flag.HIKE,
            Flag.YOUTUBE, Flag.APPLE_MUSIC, Flag.ZOOM, Flag.TIKTOK, Flag.OTHERS_APP]
    )
    /**
     * BINARY retention keeps the annotation in class files for lint checks but not at run time.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class Flag {
        /**
         * Positions 24..30 are not named.
         */
        companion object {
            /**
             * By the class layout, position 0 is the lowest bit of byte 3, so SMS (1) is 0x02 in
             * byte 3, and 31 is the highest bit of byte 0.
             */
            const val TELEPHONY = 0
            const val SMS = 1
            const val QQ = 2
            const val WECHAT = 3
            const val FACEBOOK = 4
            const val TWITTER = 5
            const val LINKEDIN = 6
            const val INSTAGRAM = 7
            const val PINTEREST = 8
            const val WHATSAPP = 9
            const val LINE = 10
            const val FACEBOOK_MESSENGER = 11
            const val KAKAO = 12
            const val SKYPE = 13
            const val EMAIL = 14
            const val TELEGRAM = 15
            const val VIBER = 16
            const val CALENDAR = 17
            const val SNAPCHAT = 18
            const val HIKE = 19
            const val YOUTUBE = 20
            const val APPLE_MUSIC = 21
            const val ZOOM = 22
            const val TIKTOK = 23
            /**
             * The highest bit, well apart from the named apps.
             */
            const val OTHERS_APP = 31
        }
    }

    companion object {
        /**
         * 4 bytes give the 32 positions.
         */
        const val LENGTH = 4
    }
}
