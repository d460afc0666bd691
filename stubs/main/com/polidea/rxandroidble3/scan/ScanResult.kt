// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its scan.ScanResult,
// one advertisement seen by RxBleClient.scanBleDevices.
package com.polidea.rxandroidble3.scan

import android.bluetooth.le.ScanRecord
import com.polidea.rxandroidble3.RxBleDevice

/** [scanRecord] is Android's parsed advertisement: manufacturer data, device name. */
class ScanResult(val bleDevice: RxBleDevice, val rssi: Int, val scanRecord: ScanRecord?)
