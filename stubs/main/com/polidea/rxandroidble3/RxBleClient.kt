// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its RxBleClient, the
// entry point that hands out devices and scans, working through android.bluetooth.
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.polidea.rxandroidble3.exceptions.BleException
import com.polidea.rxandroidble3.scan.ScanResult
import io.reactivex.rxjava3.core.Observable

class RxBleClient private constructor(private val context: Context) {

    private val devices = HashMap<String, RxBleDevice>()

    private val adapter get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /** One RxBleDevice per address, so its connection state is shared by all who ask. */
    fun getBleDevice(macAddress: String): RxBleDevice = synchronized(devices) {
        val bluetoothAdapter = adapter ?: throw BleException("No Bluetooth adapter")
        devices.getOrPut(macAddress) {
            RxBleDevice(context, bluetoothAdapter.getRemoteDevice(macAddress))
        }
    }

    /**
     * Scans while subscribed. Fails with BleException when Bluetooth is off or the scan fails.
     */
    fun scanBleDevices(settings: ScanSettings, vararg filters: ScanFilter): Observable<ScanResult> =
        Observable.create { emitter ->
            val scanner = adapter?.bluetoothLeScanner
            if (scanner == null) {
                // Bluetooth being off gives a plain BleException here, where RxAndroidBle reports
                // a BleScanException with a reason.
                emitter.onError(BleException("Bluetooth is off"))
                return@create
            }
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
                    emitter.onNext(ScanResult(getBleDevice(result.device.address), result.rssi, result.scanRecord))
                }

                override fun onScanFailed(errorCode: Int) {
                    emitter.tryOnError(BleException("Scan failed with error $errorCode"))
                }
            }
            // stopScan throws once the adapter is off; the scan is over then anyway.
            emitter.setCancellable { runCatching { scanner.stopScan(callback) } }
            // Android's own ScanSettings and ScanFilter are passed straight through;
            // RxAndroidBle's method takes its scan.ScanSettings and scan.ScanFilter types.
            scanner.startScan(if (filters.isEmpty()) null else filters.toList(), settings, callback)
        }

    companion object {
        @JvmStatic
        fun create(context: Context): RxBleClient = RxBleClient(context.applicationContext)
    }
}
