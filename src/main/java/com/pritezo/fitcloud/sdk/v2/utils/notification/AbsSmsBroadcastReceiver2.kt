/*
 * Makes SMS handling depend on the SMS flag of the SDK's notification config, read fresh on every
 * check.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.CallSuper
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig

@SuppressLint("Registered")
abstract class AbsSmsBroadcastReceiver2 : AbsSmsBroadcastReceiver() {

    /**
     * Overrides are expected to call super so that the SMS flag check stays in force.
     */
    @CallSuper
    override fun isSmsEnabled(context: Context): Boolean {
        val notificationConfig = getFcSDK(context).connector.configFeature().getNotificationConfig()
        return notificationConfig.isFlagEnabled(FcNotificationConfig.Flag.SMS)
    }
}
