/*
 * Lists the notification types as IntDef codes, so lint flags any int passed as FcNotificationType
 * that the list doesn't name. The codes run from call and SMS events to one code per messaging or
 * social app, and end with 0xFF for any other app. Every code fits in one unsigned byte.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef

/**
 * 通知类型
 */
@Retention(AnnotationRetention.BINARY)
@IntDef(
    FcNotificationType.TELEPHONY_INCOMING,
    FcNotificationType.TELEPHONY_ANSWERED,
    FcNotificationType.TELEPHONY_REJECTED,
    FcNotificationType.SMS,
    FcNotificationType.QQ,
    FcNotificationType.WECHAT,
    FcNotificationType.FACEBOOK,
    FcNotificationType.TWITTER,
    FcNotificationType.LINKEDIN,
    FcNotificationType.INSTAGRAM,
    FcNotificationType.PINTEREST,
    FcNotificationType.WHATSAPP,
    FcNotificationType.LINE,
    FcNotificationType.FACEBOOK_MESSENGER,
    FcNotificationType.KAKAO,
    FcNotificationType.SKYPE,
    FcNotificationType.EMAIL,
    FcNotificationType.TELEGRAM,
    FcNotificationType.VIBER,
    FcNotificationType.CALENDAR,
    FcNotificationType.SNAPCHAT,
    FcNotificationType.TELEPHONY_MISSED,
    FcNotificationType.HIKE,
    FcNotificationType.YOUTUBE,
    FcNotificationType.APPLE_MUSIC,
    FcNotificationType.ZOOM,
    FcNotificationType.TIKTOK,
    FcNotificationType.OTHERS_APP
)
annotation class FcNotificationType {
    companion object {

        const val TELEPHONY_INCOMING = 0x01
        const val TELEPHONY_ANSWERED = 0x02
        const val TELEPHONY_REJECTED = 0x03
        const val SMS = 0x04

        const val QQ = 0x05
        const val WECHAT = 0x06
        const val FACEBOOK = 0x07
        const val TWITTER = 0x08
        const val LINKEDIN = 0x09
        const val INSTAGRAM = 0x0A
        const val PINTEREST = 0x0B
        const val WHATSAPP = 0x0C
        const val LINE = 0x0D
        const val FACEBOOK_MESSENGER = 0x0E
        const val KAKAO = 0x0F
        const val SKYPE = 0x10

        const val EMAIL = 0x11
        const val TELEGRAM = 0x12
        const val VIBER = 0x13
        const val CALENDAR = 0x14
        const val SNAPCHAT = 0x15
        /**
         * Missed calls use 0x19 instead of following the other call codes 0x01 to 0x03. The codes
         * 0x16 to 0x18 and 0x1A to 0x20 are unused.
         */
        const val TELEPHONY_MISSED = 0x19
        const val HIKE = 0x21
        const val YOUTUBE = 0x22
        const val APPLE_MUSIC = 0x23
        const val ZOOM = 0x24
        const val TIKTOK = 0x25

        /**
         * 0xFF is the largest one-byte value, which leaves 0x26 to 0xFE free below it.
         */
        const val OTHERS_APP = 0xFF

    }
}
