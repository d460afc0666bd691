// Part of the watch stand-in (tests only): a Robolectric shadow of BluetoothGatt that passes the
// phone's GATT requests on a watch's link to that WatchStandIn.
package com.pritezo.fitcloud.sdk.standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

/** A BluetoothGatt no watch accepted keeps Robolectric's behaviour. */
@Implements(BluetoothGatt::class)
class ShadowWatchGatt : ShadowBluetoothGatt() {

    @RealObject
    private lateinit var realGatt: BluetoothGatt

    @Volatile
    internal var watch: WatchStandIn? = null

    @Implementation
    override fun discoverServices(): Boolean = watch?.discoverServices(realGatt) ?: super.discoverServices()

    @Implementation
    override fun getServices(): List<BluetoothGattService> = watch?.services(realGatt) ?: super.getServices()

    @Implementation
    override fun getService(uuid: UUID?): BluetoothGattService? =
        watch?.let { w -> w.services(realGatt).firstOrNull { it.uuid == uuid } } ?: super.getService(uuid)

    /**
     * Only reports whether this is the watch's link and registers nothing, so notifications arrive
     * once the NOTIFY descriptor is enabled even without this call, whereas Android delivers them
     * only for characteristics enabled here.
     */
    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic?, enable: Boolean): Boolean =
        watch?.isLink(realGatt) ?: super.setCharacteristicNotification(characteristic, enable)

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int =
        watch?.write(realGatt, characteristic, value) ?: super.writeCharacteristic(characteristic, value, writeType)

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int =
        watch?.writeDescriptor(realGatt, descriptor, value) ?: super.writeDescriptor(descriptor, value)

    @Implementation
    override fun requestMtu(mtu: Int): Boolean = watch?.requestMtu(realGatt, mtu) ?: super.requestMtu(mtu)

    @Implementation
    override fun disconnect() {
        watch?.disconnect(realGatt) ?: super.disconnect()
    }

    @Implementation
    override fun close() {
        watch?.close(realGatt)
        super.close()
    }
}
