/*
 * Forwards each received SMS to the watch through the SDK's message feature, grouping the parts of
 * each sender's message and naming the sender by contact name when one exists. Subclasses supply
 * the FcSDK instance and may override isSmsEnabled to turn forwarding off.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType
import com.pritezo.fitcloud.sdk.v2.utils.findContactName
import timber.log.Timber

/**
 * Forwards each received SMS to the watch as an [FcNotificationType.SMS] notification, named by
 * the sender's contact name (or number) and carrying the text. Register it for
 * android.provider.Telephony.SMS_RECEIVED with RECEIVE_SMS.
 */
abstract class AbsSmsBroadcastReceiver : BroadcastReceiver() {

    /**
     * Called once per sender in each broadcast to reach the connector that sends the notification.
     */
    abstract fun getFcSDK(context: Context): FcSDK

    /**
     * Checked for every broadcast; false forwards nothing.
     */
    open fun isSmsEnabled(context: Context): Boolean {
        return true
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and isSmsEnabled is asked only for SMS broadcasts.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION || !isSmsEnabled(context)) return
        // A null message array ends handling with nothing sent.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // The parts of a long message arrive together: they are joined per sender.
        messages.filterNotNull().groupBy { it.originatingAddress }.forEach { (number, parts) ->
            val body = parts.joinToString("") { it.messageBody ?: "" }
            Timber.tag("Fc#SMS").i("sms from:%s", number)
            // Falls back to the raw number when no contact matches or the lookup fails.
            val name = findContactName(context, number) ?: number
            // Subscribing starts the send; onErrorComplete turns a failed send into completion, so
            // each sender's send ends without an error signal and the loop continues.
            getFcSDK(context).connector.messageFeature().sendNotification(FcNotificationType.SMS, name, body)
                .onErrorComplete().subscribe()
        }
    }
}
