/*
 * Decides, for each posted notification, whether it is forwarded and with which notification type,
 * by matching the posting app's package name. At creation the service turns the bit mask from
 * getAppSupportFlags into a package-to-config map, and separately records whether the highest bit
 * admits apps that have no entry. Each lookup checks the package against that map, then asks the
 * SDK's current notification config whether the matching flag (or the others-app flag) is enabled,
 * and returns null to reject. Subclasses supply the mask and may override the email and calendar
 * package sets, which are read only once, during onCreate.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.annotation.SuppressLint
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.annotation.CallSuper

import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType

import timber.log.Timber

/**
 * Besides [getAppSupportFlags], you can override [getAppSupportEmails] and [getAppSupportCalendars] to return your custom app package names.
 */
@SuppressLint("Registered")
abstract class AbsNotificationListenerService2 : AbsNotificationListenerService() {

    /**
     * Maps a package name to its enable flag and type. It is filled once in onCreate and only read
     * afterwards, so a change to the overridable package sets takes effect only in a new service
     * instance.
     */
    private val packageConfigs = HashMap<String, PackageConfig>()
    /**
     * Set from the sign bit of the support mask. When true, packages missing from packageConfigs
     * are still judged under the others-app flag instead of being rejected outright.
     */
    private var allowUnlistedApps = false

    /**
     * Bit mask that chooses which known apps get entries; the tested bits are powers of two from 4
     * upward, and Int.MIN_VALUE (bit 31) admits unlisted apps.
     */
    abstract fun getAppSupportFlags(): Int

    override fun onCreate() {
        super.onCreate()
        // Times only the map building and logs the result in milliseconds.
        val start = System.currentTimeMillis()
        // Must finish before any lookup. It calls the overridable email and calendar getters, so
        // those overrides cannot rely on state a subclass sets after super.onCreate.
        loadAppConfigs()
        Timber.tag("Fc#NLS").i("onCreate %d", System.currentTimeMillis() - start)
        // The highest bit allows apps without their own config
        allowUnlistedApps = FlagUtil.isFlagEnabled(getAppSupportFlags(), Int.MIN_VALUE)
    }

    @Suppress("SpellCheckingInspection")
    @CallSuper
    override fun getNotificationType(context: Context, sbn: StatusBarNotification): Int? {
        val packageName = sbn.packageName
        val config = packageConfigs[packageName]
        //Check App
        if (config == null && !allowUnlistedApps) {
            Timber.tag("Fc#NLS").i("App un support")
            return null
        }
        //Check enable
        val notificationConfig = getFcSDK(this).connector.configFeature().getNotificationConfig()
        // A listed app is judged only by its own flag. For example, a package entered under the
        // email bit is dropped when the email flag is off, even if the others-app flag is on.
        if (config != null) {
            if (!notificationConfig.isFlagEnabled(config.flag)) {
                Timber.tag("Fc#NLS").i("flag " + config.flag + " disabled")
                return null
            }
        } else {
            // This branch is reached only when allowUnlistedApps is true, because unlisted apps
            // are otherwise rejected above.
            if (!notificationConfig.isFlagEnabled(FcNotificationConfig.Flag.OTHERS_APP)) {
                Timber.tag("Fc#NLS").i("flag 31 disabled")
                return null
            }
        }
        // 255 is the type for other apps
        return config?.type ?: FcNotificationType.OTHERS_APP
    }

    /**
     * This set is used only when bit 16384 is set, and every name maps to one shared email config;
     * returning null or an empty set adds no email entries.
     */
    open fun getAppSupportEmails(): Set<String>? = mutableSetOf(
        "com.google.android.gm",
        "com.tencent.androidqqmail",
        "com.netease.mail",
        "com.netease.mobimail",
        "com.yahoo.mobile.client.android.mail",
        "com.microsoft.office.outlook",
        "com.my.mail",
        "com.mailbox.email",
        "com.appple.app.email",
        "com.tohsoft.mail.email.emailclient",
        "ru.mail.mailapp",
        "me.bluemail.mail",
        "net.daum.android.solmail",
        "ch.protonmail.android",
        "park.outlook.sign.in.clint",
        "park.yahoo.sign.in.app",
        "com.google.android.apps.inbox",
        "com.android.email",
        "com.google.android.gm.lite"
    )

    /**
     * Returns null by default, so bit 131072 adds no calendar entries unless a subclass supplies
     * package names.
     */
    open fun getAppSupportCalendars(): Set<String>? {
        return null
    }

    /**
     * Tests each bit of the mask in turn and puts entries for the matching packages. Because
     * HashMap.put overwrites, a package named under two set bits keeps the config of the later
     * test. For example, a name in the email set that a later bit also adds ends up with that
     * later bit's config.
     */
    private fun loadAppConfigs() {
        val support = getAppSupportFlags()
        packageConfigs.apply {
            //com.tencent.mobileqq QQ
            if (FlagUtil.isFlagEnabled(support, 4)) {
                put("com.tencent.mobileqq", PackageConfig(FcNotificationConfig.Flag.QQ, FcNotificationType.QQ))
            }
            //com.tencent.mm WeChat
            if (FlagUtil.isFlagEnabled(support, 8)) {
                put("com.tencent.mm", PackageConfig(FcNotificationConfig.Flag.WECHAT, FcNotificationType.WECHAT))
            }
            //com.facebook.katana FaceBook
            if (FlagUtil.isFlagEnabled(support, 16)) {
                put("com.facebook.katana", PackageConfig(FcNotificationConfig.Flag.FACEBOOK, FcNotificationType.FACEBOOK))
            }
            //com.twitter.android Twitter
            if (FlagUtil.isFlagEnabled(support, 32)) {
                put("com.twitter.android", PackageConfig(FcNotificationConfig.Flag.TWITTER, FcNotificationType.TWITTER))
            }
            //com.linkedin.android Linkedin
            if (FlagUtil.isFlagEnabled(support, 64)) {
                put("com.linkedin.android", PackageConfig(FcNotificationConfig.Flag.LINKEDIN, FcNotificationType.LINKEDIN))
            }
            //com.instagram.android Instagram
            if (FlagUtil.isFlagEnabled(support, 128)) {
                put("com.instagram.android", PackageConfig(FcNotificationConfig.Flag.INSTAGRAM, FcNotificationType.INSTAGRAM))
            }
            //com.pinterest Pinterest
            if (FlagUtil.isFlagEnabled(support, 256)) {
                put("com.pinterest", PackageConfig(FcNotificationConfig.Flag.PINTEREST, FcNotificationType.PINTEREST))
            }
            //com.whatsapp What's APP
            if (FlagUtil.isFlagEnabled(support, 512)) {
                put("com.whatsapp", PackageConfig(FcNotificationConfig.Flag.WHATSAPP, FcNotificationType.WHATSAPP))
            }
            //jp.naver.line.android LINE
            if (FlagUtil.isFlagEnabled(support, 1024)) {
                put("jp.naver.line.android", PackageConfig(FcNotificationConfig.Flag.LINE, FcNotificationType.LINE))
            }
            //com.facebook.orca FaceBook Messenger
            if (FlagUtil.isFlagEnabled(support, 2048)) {
                put("com.facebook.orca", PackageConfig(FcNotificationConfig.Flag.FACEBOOK_MESSENGER, FcNotificationType.FACEBOOK_MESSENGER))
            }
            //com.kakao.talk KakaoTalk
            if (FlagUtil.isFlagEnabled(support, 4096)) {
                put("com.kakao.talk", PackageConfig(FcNotificationConfig.Flag.KAKAO, FcNotificationType.KAKAO))
            }
            //com.skype.raider Skype
            if (FlagUtil.isFlagEnabled(support, 8192)) {
                // Both package names share one config instance, so either one is reported with the
                // same flag and type.
                val config = PackageConfig(FcNotificationConfig.Flag.SKYPE, FcNotificationType.SKYPE)
                put("com.skype.raider", config)
                put("com.skype.rover", config)
            }
            //Emails
            if (FlagUtil.isFlagEnabled(support, 16384)) {
                val config = PackageConfig(FcNotificationConfig.Flag.EMAIL, FcNotificationType.EMAIL)
                getAppSupportEmails()?.forEach {
                    put(it, config)
                }
            }
            //org.telegram.messenger Telegram
            if (FlagUtil.isFlagEnabled(support, 32768)) {
                put("org.telegram.messenger", PackageConfig(FcNotificationConfig.Flag.TELEGRAM, FcNotificationType.TELEGRAM))
            }
            //com.viber.voip Viber
            if (FlagUtil.isFlagEnabled(support, 65536)) {
                put("com.viber.voip", PackageConfig(FcNotificationConfig.Flag.VIBER, FcNotificationType.VIBER))
            }
            //Calendar
            if (FlagUtil.isFlagEnabled(support, 131072)) {
                val config = PackageConfig(FcNotificationConfig.Flag.CALENDAR, FcNotificationType.CALENDAR)
                getAppSupportCalendars()?.forEach {
                    put(it, config)
                }
            }
            //com.snapchat.android Snapchat
            if (FlagUtil.isFlagEnabled(support, 262144)) {
                put("com.snapchat.android", PackageConfig(FcNotificationConfig.Flag.SNAPCHAT, FcNotificationType.SNAPCHAT))
            }
            //com.bsb.hike Hike
            if (FlagUtil.isFlagEnabled(support, 524288)) {
                put("com.bsb.hike", PackageConfig(FcNotificationConfig.Flag.HIKE, FcNotificationType.HIKE))
            }
            //com.google.android.youtube YouTube
            if (FlagUtil.isFlagEnabled(support, 1048576)) {
                put("com.google.android.youtube", PackageConfig(FcNotificationConfig.Flag.YOUTUBE, FcNotificationType.YOUTUBE))
            }
            //us.zoom.videomeetings Zoom
            if (FlagUtil.isFlagEnabled(support, 4194304)) {
                put("us.zoom.videomeetings", PackageConfig(FcNotificationConfig.Flag.ZOOM, FcNotificationType.ZOOM))
            }
            //com.ss.android.ugc.trill TikTok
            if (FlagUtil.isFlagEnabled(support, 8388608)) {
                put("com.ss.android.ugc.trill", PackageConfig(FcNotificationConfig.Flag.TIKTOK, FcNotificationType.TIKTOK))
            }
        }
    }

    /**
     * Pairs the flag checked against the SDK notification config with the type returned for a
     * matching notification. As a data class, two pairs with equal values compare equal whatever
     * their instances.
     */
    data class PackageConfig(val flag: Int, @FcNotificationType val type: Int)
}
