/*
 * Holds one flag, volatile so that a value set on one thread is seen by readers on other threads.
 */
package com.pritezo.fitcloud.sdk.base

/**
 * Whether the app is in the foreground, as the app last reported it through FcSDK.
 */
class ProcessVisibilityManager {

    @Volatile
    private var foreground = false

    fun isForeground(): Boolean = foreground

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }
}
