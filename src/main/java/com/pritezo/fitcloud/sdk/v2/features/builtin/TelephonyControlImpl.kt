/*
 * Bridges Android call state and the watch's hang-up commands through one instance.
 * checkInitialize registers a PhoneStateListener, whose callbacks run callStateChanged, and
 * subscribes to the watch's message stream, whose hang-up messages run hangUp; release undoes
 * both. The two paths share incomingNumber and hungUpByWatch: a new ring resets them, hangUp sets
 * the flag, and the later idle transition reads it to choose rejected or missed. lastState holds
 * the previous call state so each transition is judged against what came before.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType
import com.pritezo.fitcloud.sdk.v2.utils.findContactName
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.Executor
import timber.log.Timber

/**
 * Pushes the phone's incoming calls to the watch and ends calls from the watch. Nothing runs until
 * [checkInitialize] finds READ_PHONE_STATE granted.
 *
 * Notifications: ringing sends [FcNotificationType.TELEPHONY_INCOMING]; ringing then off-hook
 * sends [FcNotificationType.TELEPHONY_ANSWERED]; ringing then idle sends
 * [FcNotificationType.TELEPHONY_REJECTED] when the watch asked to hang up, otherwise
 * [FcNotificationType.TELEPHONY_MISSED]. Each carries the contact's name (or the number when there
 * is none) and the number.
 */
internal class TelephonyControlImpl(
    private val application: Application,
    private val connector: FcConnector,
) {

    /**
     * Log tag for every message of this class.
     */
    companion object {
        private const val TAG = "Fc#Telephony"
    }

    /**
     * Inner so the callback can reach callStateChanged and this instance's state; checkInitialize
     * picks the executor constructor on Android 10 and later.
     */
    private inner class CallStateListener : PhoneStateListener {
        constructor() : super()
        constructor(executor: Executor) : super(executor)

        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Forwards every change; all decisions are made in callStateChanged.
            callStateChanged(state, phoneNumber)
        }
    }

    /**
     * Fetched once at construction; both listen and unlisten go through it.
     */
    private val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * Non-null while call states are being listened to; checkInitialize uses it as its run-once
     * guard and release clears it.
     */
    private var listener: CallStateListener? = null
    /**
     * Subscription to the watch's messages, disposed in release.
     */
    private var messageDisposable: Disposable? = null

    /**
     * State seen by the previous callback, so OFFHOOK and IDLE can tell whether they follow
     * RINGING. Starts as IDLE and is not reset by release.
     */
    private var lastState = TelephonyManager.CALL_STATE_IDLE

    /**
     * The number of the last incoming call, kept after it ends for a late hang-up-with-SMS.
     */
    @Volatile
    private var incomingNumber: String? = null

    /**
     * Set by hangUp, which runs from the message subscription, and read by callStateChanged;
     * cleared when a new call rings so an earlier hang-up does not mark the next call rejected.
     */
    @Volatile
    private var hungUpByWatch = false

    @Suppress("DEPRECATION")
    fun checkInitialize() {
        // Later calls do nothing while registered, so the listener and the subscription are never
        // doubled.
        if (listener != null) return
        // Returns before anything is stored, so a later call made after the permission is granted
        // still sets everything up.
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).w("READ_PHONE_STATE not granted")
            return
        }
        // The executor form is not tied to the calling thread's Looper.
        val callStateListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CallStateListener(ContextCompat.getMainExecutor(application))
        } else {
            CallStateListener()
        }
        // Only call-state events are requested.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        listener = callStateListener
        // Message types other than the two hang-up kinds are ignored.
        messageDisposable = connector.messageFeature().observerMessage()
            .subscribe({
                when (it.type) {
                    FcMessageType.TELEPHONY_HANG_UP -> hangUp(null)
                    // Data that is not a String turns this into a plain hang-up: no SMS is sent
                    // and replayHangUpSms is not called.
                    FcMessageType.TELEPHONY_HANG_UP_SMS -> hangUp(it.data as? String)
                }
            }, {
                // A stream error is only logged; by Rx rules the subscription then ends, and watch
                // hang-ups stop until release and checkInitialize run again.
                Timber.tag(TAG).w(it)
            })
    }

    /**
     * Sends at most one notification per state change. Example: RINGING, OFFHOOK, IDLE sends
     * INCOMING then ANSWERED, and the final IDLE sends nothing because its previous state is
     * OFFHOOK. A call placed from the phone (IDLE, OFFHOOK, IDLE) sends nothing.
     */
    private fun callStateChanged(state: Int, phoneNumber: String?) {
        Timber.tag(TAG).i("call state:%d", state)
        val previous = lastState
        lastState = state
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // phoneNumber may be null; notify then sends null for both the name and the
                // number.
                incomingNumber = phoneNumber
                hungUpByWatch = false
                notify(FcNotificationType.TELEPHONY_INCOMING)
            }
            // OFFHOOK straight from IDLE is an outgoing call and is not reported.
            TelephonyManager.CALL_STATE_OFFHOOK -> if (previous == TelephonyManager.CALL_STATE_RINGING) {
                notify(FcNotificationType.TELEPHONY_ANSWERED)
            }
            // Only a ring that ends unanswered is reported here; the flag set by hangUp decides
            // which kind.
            TelephonyManager.CALL_STATE_IDLE -> if (previous == TelephonyManager.CALL_STATE_RINGING) {
                notify(if (hungUpByWatch) FcNotificationType.TELEPHONY_REJECTED else FcNotificationType.TELEPHONY_MISSED)
            }
        }
    }

    /**
     * Looks up the contact for the number of the current or last ring; when there is none, the
     * number stands in as the name. The send is fire-and-forget: its result is dropped and errors
     * are only logged.
     */
    private fun notify(type: Int) {
        val number = incomingNumber
        val name = findContactName(application, number) ?: number
        connector.messageFeature().sendNotification(type, name, number)
            .subscribe({}, { Timber.tag(TAG).w(it, "sendNotification") })
    }

    /**
     * Ends the ringing or current call; with [smsText], also texts it to the last incoming number
     * and tells the watch whether the text went out.
     */
    private fun hangUp(smsText: String?) {
        // A ringing call that ends after this counts as rejected, whatever endCall reports.
        hungUpByWatch = true
        // Its Boolean result is ignored; the outcome shows up later as a call-state change.
        endCall()
        if (smsText == null) return
        val number = incomingNumber
        // With no stored number the SMS is not tried and false is reported.
        val sent = !number.isNullOrEmpty() && sendSms(number, smsText)
        // The watch gets a result whenever SMS text came with the command, including when no
        // number was known.
        connector.messageFeature().replayHangUpSms(sent)
            .subscribe({}, { Timber.tag(TAG).w(it, "replayHangUpSms") })
    }

    /**
     * Needs ANSWER_PHONE_CALLS and Android 9.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun endCall(): Boolean {
        // TelecomManager.endCall exists only from Android 9, so below that nothing is ended.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        // A missing permission raises SecurityException, which is caught and turned into false
        // like any other failure.
        return try {
            (application.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "endCall")
            false
        }
    }

    /**
     * Needs SEND_SMS.
     */
    @Suppress("DEPRECATION")
    private fun sendSms(number: String, text: String): Boolean {
        return try {
            // No sent or delivery intents are passed, so true means only that the call returned
            // without throwing, not that the text arrived.
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null)
            true
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "sendSms")
            false
        }
    }

    /**
     * Unregisters the listener and disposes the subscription; afterwards checkInitialize can
     * register again because listener is null.
     */
    @Suppress("DEPRECATION")
    fun release() {
        listener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        listener = null
        messageDisposable?.dispose()
    }
}
