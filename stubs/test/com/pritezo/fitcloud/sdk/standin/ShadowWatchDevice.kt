// Part of the watch stand-in (tests only): a Robolectric shadow of BluetoothDevice that hands a
// GATT connection to the WatchStandIn registered for the device's address.
package com.pritezo.fitcloud.sdk.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Robolectric's own connectGatt makes the BluetoothGatt and keeps the callback but never connects;
 * here the watch at this address (if any) accepts the connection. No watch: nothing answers.
 */
@Implements(BluetoothDevice::class)
class ShadowWatchDevice : ShadowBluetoothDevice() {

    @RealObject
    private lateinit var realDevice: BluetoothDevice

    @Implementation
    override fun connectGatt(
        context: Context?, autoConnect: Boolean, callback: BluetoothGattCallback?, transport: Int
    ): BluetoothGatt? {
        val gatt = super.connectGatt(context, autoConnect, callback, transport)
        if (gatt != null && callback != null) WatchStandIn.at(realDevice.address)?.accept(gatt, callback)
        return gatt
    }
}
