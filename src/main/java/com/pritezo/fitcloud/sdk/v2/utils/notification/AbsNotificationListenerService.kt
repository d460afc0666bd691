/*
 * Forwards posted status-bar notifications to a connected device through the FcSDK connector's
 * message feature, as a type code plus extracted text. Each posted notification goes through three
 * steps: the subclass picks a type, an optional subclass parser runs, and then a per-package text
 * extractor built on StatusBarNotificationUtil runs. The text is then dropped if it is empty or
 * repeats the last text from the same package within 500 ms. Two shared maps carry state between
 * callbacks: one holds the last text per package, the other marks Gmail notification ids already
 * sent. The listener connect and disconnect callbacks register and clear this service as the
 * connector's music control listener.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.app.Notification
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.SparseBooleanArray
import androidx.annotation.CallSuper
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType
import timber.log.Timber
import kotlin.math.abs

/**
 * Subclasses supply the SDK instance and the type mapping, and may add their own parser.
 */
abstract class AbsNotificationListenerService : NotificationListenerService() {

    /**
     * With consumed set to true, content is used as is, so ParserResult(true, null) suppresses the
     * notification. With consumed set to false, the package-based extraction runs instead.
     */
    data class ParserResult(val consumed: Boolean, val content: String?)

    /**
     * Called from onCreate, from every posted notification that gets past the null checks and is
     * neither suppressed nor deduplicated, and from both listener callbacks.
     */
    abstract fun getFcSDK(context: Context): FcSDK

    /**
     * Returning null drops the notification before any text is parsed.
     */
    @FcNotificationType
    abstract fun getNotificationType(context: Context, sbn: StatusBarNotification): Int?

    override fun onCreate() {
        super.onCreate()
        // Clears any music control listener when the service is created; onListenerConnected sets
        // it once the system binds the listener.
        getFcSDK(this).connector.musicControlNotificationListenerService(null)
    }

    /**
     * Overrides must call super, or no notification text is sent.
     */
    @CallSuper
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val notification = sbn?.notification ?: return
        val pkg = sbn.packageName
        if (pkg.isNullOrEmpty()) return
        Timber.tag(TAG).i("onNotificationPosted:%s", pkg)

        // The type is resolved before parsing, so unmapped packages cost no text extraction.
        val type = getNotificationType(this, sbn) ?: return

        val content: String?

        val result = parser(sbn)
        // A null result or one with consumed set to false falls through to the package switch.
        if (result != null && result.consumed) {
            content = result.content
        } else {
            content = when (pkg) {
                PACKAGE_WHATS_APP, PACKAGE_WHATS_APP_EXTRA -> StatusBarNotificationUtil.parserWhatsApp(notification)//WhatsApp
                PACKAGE_SKYPE, PACKAGE_SKYPE_EXTRA -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_NONE, intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_LINES, StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_ADD_TITLE), true, ": "
                )//Skype
                PACKAGE_TELEGRAM -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_EXTRA_TEXT,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_ADD_TITLE),
                    false,
                    ": "
                )//Telegram
                // For Viber, an ongoing notification is skipped only when its category is not a
                // message. Below LOLLIPOP the category is never checked, so irrelevant stays false
                // and every notification is parsed.
                PACKAGE_VIBER -> {
                    var irrelevant = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Notification.CATEGORY_MESSAGE != notification.category) {
                            irrelevant = true
                        }
                    }
                    if (sbn.isOngoing && irrelevant) {
                        null
                    } else {
                        StatusBarNotificationUtil.parserNotification(notification, StatusBarNotificationUtil.SKIP_FLAG_NONE, intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_ADD_TITLE), false, null)
                    }
                }
                PACKAGE_LINE -> {
                    StatusBarNotificationUtil.parserNotification(
                        notification,
                        StatusBarNotificationUtil.SKIP_FLAG_NONE,
                        intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_ADD_TITLE, StatusBarNotificationUtil.PRIORITY_TICKER_TEXT),
                        false,
                        null
                    )
                }
                PACKAGE_QQ -> StatusBarNotificationUtil.parserQQWeChat(notification)
                //QQ Mail
                PACKAGE_EMAIL_2 -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_TICKER_TEXT,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_TICKER_TEXT),
                    false,
                    null
                )
                //Gmail
                PACKAGE_EMAIL_1, PACKAGE_EMAIL_19 -> {
                    // For a Gmail package, text is sent once per notification id. The flag is set
                    // only when parsing yields non-empty text, so an empty first parse lets a
                    // later update of the same id be parsed again. The flag is cleared in
                    // onNotificationRemoved and on TRIM_MEMORY_COMPLETE.
                    if (!gmailNotified.get(sbn.id)) {
                        val data = StatusBarNotificationUtil.parserGmail(notification)
                        if (!data.isNullOrEmpty()) {
                            gmailNotified.put(sbn.id, true)
                        }
                        data
                    } else {
                        null
                    }
                }
                PACKAGE_WECHAT -> StatusBarNotificationUtil.parserQQWeChat(notification)
                //Outlook
                PACKAGE_EMAIL_6 -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_NONE,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_BIG_TEXT_ADD_TITLE, StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_ADD_TITLE),
                    false,
                    null
                )
                PACKAGE_TWITTER -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_TICKER_TEXT,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_TICKER_TEXT),
                    false,
                    null
                )
                PACKAGE_FACEBOOK_MESSENGER -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_TICKER_TEXT,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_TICKER_TEXT),
                    false,
                    null
                )
                PACKAGE_EMAIL_4, PACKAGE_EMAIL_3 -> StatusBarNotificationUtil.parserNotification(
                    notification,
                    StatusBarNotificationUtil.SKIP_FLAG_TICKER_TEXT,
                    intArrayOf(StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE),
                    false,
                    null
                )
                else -> parseDefaultContent(notification)
            }
        }

        Timber.tag(TAG).i("content:%s", content)
        // Empty text returns here, before the cache is touched, so it never resets the duplicate
        // window.
        if (content.isNullOrEmpty()) return

        // postTime is in milliseconds, which the 500 ms window below relies on.
        val text = CacheText(content, sbn.postTime)
        val before = cachedTexts[pkg]
        // The cache is overwritten before the comparison, so each repeat refreshes the timestamp.
        // For example, the same text at 1000, 1400 and 1800 ms sends only the first: the gaps are
        // 400 and 400, both under 500. The same text at 1000 and 1600 sends both.
        cachedTexts[pkg] = text
        if (before != null) {
            if (before.text == text.text && abs(before.timStamp - text.timStamp) < 500L) {
                return
            }
        }

        // onErrorComplete turns a send failure into completion, and the subscription is not kept.
        // A failed send is therefore neither reported nor retried here.
        getFcSDK(this).connector.messageFeature().sendNotification(type, null, content)
            .onErrorComplete().subscribe()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val pkg = sbn?.packageName
        if (pkg.isNullOrEmpty()) return
        Timber.tag(TAG).i("onNotificationRemoved:%s", pkg)
        // Clearing the flag lets a reposted Gmail notification with the same id be sent again.
        if (pkg == PACKAGE_EMAIL_1 || pkg == PACKAGE_EMAIL_19) {
            gmailNotified.delete(sbn!!.id)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Timber.tag(TAG).i("onTrimMemory:%d", level)
        // Both caches are dropped only at the highest trim level. Afterward the next repeat is
        // sent, and Gmail ids are treated as new.
        if (level >= TRIM_MEMORY_COMPLETE) {
            cachedTexts.clear()
            gmailNotified.clear()
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Timber.tag(TAG).i("onListenerConnected")
        // Registers this service with the connector so it can serve music control while bound.
        getFcSDK(this).connector.musicControlNotificationListenerService(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Timber.tag(TAG).i("onListenerDisconnected")
        getFcSDK(this).connector.musicControlNotificationListenerService(null)
        // Unregisters music control, then asks for the listener to be bound again.
        NotificationListenerServiceUtil.requestRebind(this, this::class.java)
    }

    //If you need special processing first, return a non-empty value
    //Note:return null will use the default process
    open fun parser(sbn: StatusBarNotification): ParserResult? {
        return null
    }

    /**
     * Fallback for packages without a dedicated case: ticker text and extra text priorities, with
     * no skip flag and no separator.
     */
    fun parseDefaultContent(notification: Notification): String? {
        return StatusBarNotificationUtil.parserNotification(
            notification,
            StatusBarNotificationUtil.SKIP_FLAG_NONE,
            intArrayOf(StatusBarNotificationUtil.PRIORITY_TICKER_TEXT, StatusBarNotificationUtil.PRIORITY_EXTRA_TEXT),
            false,
            null
        )
    }

    /**
     * timStamp holds the notification's postTime and is compared only within the same package.
     */
    data class CacheText(val text: String, val timStamp: Long)

    @JvmField
    val cachedTexts = HashMap<String, CacheText>()

    @JvmField
    val gmailNotified = SparseBooleanArray(5)

    companion object {
        const val TAG = "Fc#NLS"

        /**
         * Package names compared with sbn.packageName in onNotificationPosted and
         * onNotificationRemoved.
         */
        const val PACKAGE_QQ = "com.tencent.mobileqq"
        const val PACKAGE_WECHAT = "com.tencent.mm"
        const val PACKAGE_FACEBOOK = "com.facebook.katana"
        const val PACKAGE_TWITTER = "com.twitter.android"
        const val PACKAGE_LINKEDIN = "com.linkedin.android"
        const val PACKAGE_INSTAGRAM = "com.instagram.android"
        const val PACKAGE_PINTEREST = "com.pinterest"
        const val PACKAGE_WHATS_APP = "com.whatsapp"
        const val PACKAGE_LINE = "jp.naver.line.android"
        const val PACKAGE_FACEBOOK_MESSENGER = "com.facebook.orca"
        const val PACKAGE_KAKAO = "com.kakao.talk"
        const val PACKAGE_SKYPE = "com.skype.raider"
        const val PACKAGE_TELEGRAM = "org.telegram.messenger"
        const val PACKAGE_VIBER = "com.viber.voip"
        const val PACKAGE_SNAPCHAT = "com.snapchat.android"
        const val PACKAGE_HIKE = "com.bsb.hike"
        const val PACKAGE_YOUTUBE = "com.google.android.youtube"
        const val PACKAGE_ZOOM = "us.zoom.videomeetings"
        const val PACKAGE_TIKTOK = "com.ss.android.ugc.trill"
        const val PACKAGE_SKYPE_EXTRA = "com.skype.rover"
        const val PACKAGE_WHATS_APP_EXTRA = "com.whatsapp.w4b"

        /**
         * Mail client package names. Only EMAIL_1, 2, 3, 4, 6 and 19 have their own cases in
         * onNotificationPosted; the rest use the default parser.
         */
        const val PACKAGE_EMAIL_1 = "com.google.android.gm"
        const val PACKAGE_EMAIL_2 = "com.tencent.androidqqmail"
        const val PACKAGE_EMAIL_3 = "com.netease.mail"
        const val PACKAGE_EMAIL_4 = "com.netease.mobimail"
        const val PACKAGE_EMAIL_5 = "com.yahoo.mobile.client.android.mail"
        const val PACKAGE_EMAIL_6 = "com.microsoft.office.outlook"
        const val PACKAGE_EMAIL_7 = "com.my.mail"
        const val PACKAGE_EMAIL_8 = "com.mailbox.email"
        const val PACKAGE_EMAIL_9 = "com.appple.app.email"
        const val PACKAGE_EMAIL_10 = "com.tohsoft.mail.email.emailclient"
        const val PACKAGE_EMAIL_11 = "ru.mail.mailapp"
        const val PACKAGE_EMAIL_12 = "me.bluemail.mail"
        const val PACKAGE_EMAIL_13 = "net.daum.android.solmail"
        const val PACKAGE_EMAIL_14 = "ch.protonmail.android"
        const val PACKAGE_EMAIL_15 = "park.outlook.sign.in.clint"
        const val PACKAGE_EMAIL_16 = "park.yahoo.sign.in.app"
        const val PACKAGE_EMAIL_17 = "com.google.android.apps.inbox"
        const val PACKAGE_EMAIL_18 = "com.android.email"
        const val PACKAGE_EMAIL_19 = "com.google.android.gm.lite"
    }
}
