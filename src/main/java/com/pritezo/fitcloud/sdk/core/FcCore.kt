/*
 * Built once per SDK; everything given this object shares one foreground flag, one preference
 * file, one adapter helper and one reconnect setting.
 */
package com.pritezo.fitcloud.sdk.core

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.base.InternalStorage
import com.pritezo.fitcloud.sdk.base.ProcessVisibilityManager

/**
 * What one FcSDK shares with its connector, scanner and features.
 */
class FcCore(val application: Application, val rxBleClient: RxBleClient) {

    val processVisibilityManager = ProcessVisibilityManager()

    val internalStorage = InternalStorage(application)

    val environmentHelper = EnvironmentHelper(application)

    /**
     * Set by the app and read by the connector whenever it schedules a retry, which can happen on
     * another thread.
     */
    @Volatile
    private var reConnectFrequent = false

    /**
     * Whether the connector should retry a lost link more often than it normally does.
     */
    fun setReConnectFrequent(isEnabled: Boolean) {
        reConnectFrequent = isEnabled
    }

    fun isReConnectFrequent(): Boolean = reConnectFrequent
}
