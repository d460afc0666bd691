/*
 * The first step of an update: the returned Single readies the watch and yields the Bluetooth
 * device that the transfer goes to.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothDevice
import io.reactivex.rxjava3.core.Single

/**
 * Readies the device for an update of dfuType in dfuMode and gives the device to update.
 */
interface DfuPrepareHandler {
    fun prepare(dfuMode: FcDfuManager.DfuMode, dfuType: FcDfuManager.DfuType): Single<BluetoothDevice>
}
