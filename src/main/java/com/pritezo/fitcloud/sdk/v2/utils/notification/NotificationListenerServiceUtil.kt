/*
 * Helpers around an app's NotificationListenerService: they open the system listener-access
 * settings screen, check whether a package holds listener access, and check whether a listener
 * class is running with bound clients. Two helpers make the system reconnect the listener, one by
 * toggling its component and one by requesting a rebind. Each call stands alone with the Context
 * and class the caller passes; nothing is shared between calls.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import timber.log.Timber

/**
 * Notification listener service util.
 *
 * @see [android.service.notification.NotificationListenerService]
 */
object NotificationListenerServiceUtil {

    /**
     * [notificationListenerSettings][android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS]
     */
    fun toSettings(context: Context) {
        try {
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            } else {
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Failures such as no activity handling the action are only logged, so the caller gets
            // no signal.
            Timber.w(e)
        }
    }

    /**
     * Check for notification access.
     */
    fun isEnabled(context: Context, packageName: String? = null): Boolean {
        val pkgNames = NotificationManagerCompat.getEnabledListenerPackages(context)
        // A null packageName falls back to the caller's own package, so isEnabled(context) checks
        // this app's access.
        return pkgNames.contains(packageName ?: context.packageName)
    }

    fun isRunning(context: Context, clazz: Class<out NotificationListenerService>): Boolean {
        val pkgName = context.packageName
        val className = clazz.name
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = manager.getRunningServices(Int.MAX_VALUE)
        try {
            val size = list.size
            for (i in 0 until size) {
                val service = list[i]
                // Both the class name and the process name must match, and the process must be
                // named exactly as the package.
                if (service.service.className == className && service.process == pkgName) {
                    // The first match decides: a running service with zero clients counts as not
                    // running.
                    return service.clientCount != 0
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
        return false
    }

    /**
     * Disables and re-enables the [NotificationListenerService] component
     * so the system restarts it.
     */
    fun toggleRunning(context: Context, clazz: Class<out NotificationListenerService>) {
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            ComponentName(context, clazz),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // Enable comes last so the component ends enabled; DONT_KILL_APP keeps the process alive
        // across both calls.
        pm.setComponentEnabledSetting(
            ComponentName(context, clazz),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    fun requestRebind(context: Context, clazz: Class<out NotificationListenerService>) {
        // requestRebind exists only from API 24, so on older devices this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(ComponentName(context, clazz))
        }
    }

}
