/*
 * The constructor subscribes to state changes and registers a locale receiver, and both lead into
 * setLanguage. setLanguage maps the default locale to a watch id and keeps only the newest
 * request. release must run once to undo the registration and the subscriptions.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature
import com.pritezo.fitcloud.sdk.v2.utils.Util
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale
import timber.log.Timber

/**
 * Sets the watch's language from the phone's locale each time the link reaches CONNECTED and each
 * time the phone's locale changes while connected.
 */
internal class AutoLanguageControl(
    private val application: Application,
    private val connector: FcBaseConnector,
    private val settings: FcSettingsFeature,
) {

    companion object {
        private const val TAG = "Fc#AutoLanguage"

        /**
         * The watch's language ids, as this SDK numbers them: the id is the index in this list.
         * Chinese is told apart by script with [Util.isZhrCN]; any language not listed is sent as
         * English (1).
         */
        private val LANGUAGES = arrayOf(
            "zh-Hans", "en", "zh-Hant", "ja", "ko", "de", "fr", "es", "it", "pt", "ru", "ar",
            "th", "vi", "id", "ms", "tr", "pl", "nl", "uk", "cs", "ro", "hu", "el", "he", "fa",
            "hi", "bn", "sv", "da", "fi", "nb", "sk", "hr", "bg", "sr", "lt", "lv", "et", "sl"
        )

        /**
         * The watch's language id for [locale]: "zh_CN" gives 0, "en_US" 1, "zh_TW" 2, "fr" 6.
         */
        internal fun languageOf(locale: Locale): Byte {
            val tag = when (val language = locale.language) {
                "zh" -> if (Util.isZhrCN(locale)) "zh-Hans" else "zh-Hant"
                // Java still reports some languages by their old codes.
                "in" -> "id"
                "iw" -> "he"
                "no", "nn" -> "nb"
                else -> language
            }
            // "in_ID" becomes "id", index 14; "iw" becomes "he", 24; "nn" becomes "nb", 31; "sw"
            // is not listed and gives 1.
            val index = LANGUAGES.indexOf(tag)
            // The largest index is 39, so toByte never wraps.
            return (if (index < 0) 1 else index).toByte()
        }
    }

    private val localeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast also arrives while disconnected; then nothing is sent, and the next
            // CONNECTED state sets the language instead.
            if (intent.action == Intent.ACTION_LOCALE_CHANGED && connector.state == FcConnectorState.CONNECTED) {
                setLanguage()
            }
        }
    }

    /**
     * Volatile because setLanguage runs both from the receiver on the main thread and on whatever
     * thread the state stream emits on. The field is declared before stateDisposable: if that
     * stream emitted during subscription, a later null initializer would overwrite the stored
     * request.
     */
    @Volatile
    private var languageDisposable: Disposable? = null

    private val stateDisposable: Disposable = connector.observerState()
        .filter { it == FcConnectorState.CONNECTED }
        .subscribe { setLanguage() }

    init {
        application.registerReceiver(localeReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }

    private fun setLanguage() {
        val locale = Locale.getDefault()
        val language = languageOf(locale)
        Timber.tag(TAG).i("locale:%s language:%d", locale, language)
        // A newer request replaces one still pending.
        languageDisposable?.dispose()
        languageDisposable = settings.setLanguage(language)
            .subscribe({}, { Timber.tag(TAG).w(it, "setLanguage") })
    }

    fun release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second release fails here.
        application.unregisterReceiver(localeReceiver)
        stateDisposable.dispose()
        languageDisposable?.dispose()
    }
}
