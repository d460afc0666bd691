// The watch stand-in (tests only): a watch as Android's Bluetooth stack shows it to the phone under
// Robolectric, beneath android.bluetooth. Needs @Config(shadows = [ShadowWatchDevice::class,
// ShadowWatchGatt::class]).
package com.pritezo.fitcloud.sdk.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.pritezo.fitcloud.sdk.core.FcGattUuids
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Advertises [name] with manufacturer data of [companyId], accepts one GATT connection at a time,
 * offers the service of [FcGattUuids] (WRITE for the phone's writes, NOTIFY for notifications),
 * hands what the phone writes to [onWrite], sends notifications and can drop the link. It decides
 * nothing on its own. GATT callbacks reach the phone on the watch's own thread, as Android's come
 * on a binder thread. Creating a watch registers it for its address (replacing an earlier one).
 */
class WatchStandIn(val address: String, val name: String, val companyId: Int) {

    private val writeCharacteristic = BluetoothGattCharacteristic(
        FcGattUuids.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val notifyCharacteristic = BluetoothGattCharacteristic(
        FcGattUuids.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    ).apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(FcGattUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(writeCharacteristic)
        addCharacteristic(notifyCharacteristic)
    }

    /** Called on the watch's thread with each value the phone writes, after the write is acknowledged. */
    @Volatile
    var onWrite: (ByteArray) -> Unit = {}

    /** Every value the phone wrote, in order. */
    val received: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** The largest MTU the watch agrees to. */
    @Volatile
    var maxMtu = 247

    /** One thread at most, ended when idle, so finished tests leave no threads behind. */
    private val thread = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "watch $address").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var callback: BluetoothGattCallback? = null
    @Volatile private var discovered = false
    @Volatile private var notifying = false

    init {
        watches[address.uppercase()] = this
    }

    val isConnected: Boolean get() = gatt != null

    /** Whether the phone has enabled notifications (through the NOTIFY client configuration). */
    val isNotifying: Boolean get() = notifying

    /** Makes the phone's scanner see this watch's advertisement. The adapter must be on. */
    fun advertise(rssi: Int = -60) {
        val adapter = adapter()
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        val nameBytes = name.toByteArray()
        val data = byteArrayOf(
            2, ScanRecord.DATA_TYPE_FLAGS.toByte(), 0x06,
            (nameBytes.size + 1).toByte(), ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE.toByte()
        ) + nameBytes + byteArrayOf(
            3, ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA.toByte(), companyId.toByte(), (companyId shr 8).toByte()
        )
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(data), rssi, SystemClock.elapsedRealtimeNanos()))
    }

    /** Sends a notification of NOTIFY; dropped unless the phone has enabled notifications. */
    fun notify(value: ByteArray) {
        val copy = value.copyOf()
        post { g, cb -> if (notifying) cb.onCharacteristicChanged(g, notifyCharacteristic, copy) }
    }

    /** The link is lost (a supervision timeout, status 8) without either side closing it. */
    fun dropLink() {
        post { g, cb ->
            unbind()
            cb.onConnectionStateChange(g, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    internal fun accept(g: BluetoothGatt, cb: BluetoothGattCallback) {
        Shadow.extract<ShadowWatchGatt>(g).watch = this
        gatt = g
        callback = cb
        discovered = false
        notifying = false
        post { _, _ -> cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    internal fun isLink(g: BluetoothGatt) = g === gatt

    internal fun services(g: BluetoothGatt): List<BluetoothGattService> =
        if (isLink(g) && discovered) listOf(service) else emptyList()

    internal fun discoverServices(g: BluetoothGatt): Boolean = isLink(g) && post { _, cb ->
        discovered = true
        cb.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS)
    }

    /**
     * Every write is queued and accepted here, so overlapping writes go unnoticed; Android's
     * BluetoothGatt refuses a characteristic or descriptor write with
     * ERROR_GATT_WRITE_REQUEST_BUSY while an earlier write still awaits its callback.
     */
    internal fun write(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Int {
        if (!isLink(g)) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        val copy = value.copyOf()
        post { _, cb ->
            val writable = characteristic.uuid == FcGattUuids.WRITE
            if (writable) received += copy
            cb.onCharacteristicWrite(g, characteristic, if (writable) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            if (writable) onWrite(copy)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    internal fun writeDescriptor(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        if (!isLink(g)) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        post { _, cb ->
            if (descriptor.characteristic?.uuid == FcGattUuids.NOTIFY) {
                notifying = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            cb.onDescriptorWrite(g, descriptor, BluetoothGatt.GATT_SUCCESS)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    internal fun requestMtu(g: BluetoothGatt, mtu: Int): Boolean = isLink(g) && post { _, cb ->
        cb.onMtuChanged(g, minOf(mtu, maxMtu), BluetoothGatt.GATT_SUCCESS)
    }

    internal fun disconnect(g: BluetoothGatt) {
        if (isLink(g)) post { _, cb ->
            unbind()
            cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** After close() Android delivers nothing more to the callback. */
    internal fun close(g: BluetoothGatt) {
        if (isLink(g)) unbind()
    }

    private fun unbind() {
        gatt = null
        callback = null
        notifying = false
    }

    /** Runs [block] on the watch's thread if the link it was posted for is still up then. */
    private fun post(block: (BluetoothGatt, BluetoothGattCallback) -> Unit): Boolean {
        val g = gatt ?: return false
        val cb = callback ?: return false
        thread.execute { if (gatt === g) block(g, cb) }
        return true
    }

    companion object {
        private const val GATT_CONN_TIMEOUT = 8
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val watches = ConcurrentHashMap<String, WatchStandIn>()

        internal fun at(address: String): WatchStandIn? = watches[address.uppercase()]

        private fun adapter(): BluetoothAdapter =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        /**
         * Switches the phone's Bluetooth as its user would: Robolectric's adapter changes state and
         * the system's ACTION_STATE_CHANGED broadcast goes out (delivered when the main looper idles).
         */
        fun switchPhoneBluetooth(enabled: Boolean) {
            Shadow.extract<ShadowBluetoothAdapter>(adapter()).setEnabled(enabled)
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                    BluetoothAdapter.EXTRA_STATE, if (enabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
                )
            )
        }
    }
}
