/*
 * Turns the first DFU step into one request: the watch is asked to enter upgrade mode, and the
 * connector's current device is given once it agrees.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.v2.FcDeviceConnector
import io.reactivex.rxjava3.core.Single

/**
 * Asks the connected watch to accept an upgrade (it answers with its firmware id), then gives the
 * connector's device, which FcDfuManager disconnects and hands to the DFU handler.
 */
internal class DefaultDfuPrepareHandler(private val connector: FcDeviceConnector) : DfuPrepareHandler {

    /**
     * dfuMode and dfuType are not read, so every mode and type sends the same request.
     */
    override fun prepare(dfuMode: FcDfuManager.DfuMode, dfuType: FcDfuManager.DfuType): Single<BluetoothDevice> {
        // The device is read when the answer arrives, not when prepare is called, so a link lost
        // in between ends in the error below.
        return connector.settingsFeature().requestEnterDfu()
            .map {
                // No device means the connection is gone: the same error as a disconnect during DFU.
                connector.device ?: throw FcDfuException.process(2147483645)
            }
    }
}
