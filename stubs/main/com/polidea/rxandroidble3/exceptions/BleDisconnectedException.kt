// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its
// BleDisconnectedException, the error that ends a connection's streams when the link is lost.
package com.polidea.rxandroidble3.exceptions

/**
 * @param status the GATT status Android reported with the disconnection; -1 when the connection
 * was closed from the phone's side.
 */
class BleDisconnectedException(val bluetoothDeviceAddress: String, val status: Int) :
    BleException("Disconnected from $bluetoothDeviceAddress with status $status")
