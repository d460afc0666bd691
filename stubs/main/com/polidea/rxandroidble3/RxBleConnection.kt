// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its RxBleConnection,
// one GATT connection in Rx form over BluetoothDevice.connectGatt and BluetoothGattCallback.
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * GATT operations run one at a time, in the order they were subscribed. Once the link is lost,
 * every pending and later operation and every notification stream fails with
 * BleDisconnectedException.
 */
class RxBleConnection internal constructor(
    private val device: RxBleDevice,
    private val onLost: (BleException) -> Unit,
) {
    /**
     * Lacks RxAndroidBle's DISCONNECTING state; a link that closes goes straight to DISCONNECTED.
     */
    enum class RxBleConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    private class Op(val kind: Int, val start: (BluetoothGatt) -> Boolean, val emitter: SingleEmitter<Any>)

    private val lock = Any()
    private val pending = ArrayDeque<Op>()
    private var current: Op? = null
    @Volatile private var lost: BleException? = null
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var services: List<BluetoothGattService>? = null
    private var onConnected: (() -> Unit)? = null
    private val notifications = ConcurrentHashMap<UUID, PublishSubject<ByteArray>>()

    /** The ATT MTU in force: 23 until [requestMtu] changes it. */
    @Volatile var mtu = 23
        private set

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            gatt = g
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                onConnected?.invoke()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (end(BleDisconnectedException(device.macAddress, status))) onLost(lost!!)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = finish(SERVICES, status, g.services)

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            finish(WRITE, status, Unit)

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            finish(DESCRIPTOR, status, Unit)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this@RxBleConnection.mtu = mtu
            finish(MTU, status, mtu)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            notifications[characteristic.uuid]?.onNext(value)
        }

        // Android before 13 calls this one.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            notifications[characteristic.uuid]?.onNext(characteristic.value)
        }
    }

    internal fun open(context: Context, autoConnect: Boolean, onConnected: () -> Unit) {
        this.onConnected = onConnected
        gatt = device.bluetoothDevice.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Closes the link from the phone's side (on disposal of the connection). */
    internal fun close() {
        end(BleDisconnectedException(device.macAddress, -1))
        gatt?.disconnect()
        gatt?.close()
    }

    /** Discovers the services once; later calls return the same list. */
    fun discoverServices(): Single<List<BluetoothGattService>> = Single.defer {
        // Emits a plain list of services, where RxAndroidBle emits an RxBleDeviceServices object.
        services?.let { Single.just(it) }
            ?: queue<List<BluetoothGattService>>(SERVICES) { it.discoverServices() }.doOnSuccess { services = it }
    }

    /**
     * Enables notifications of the characteristic (its client configuration descriptor included)
     * and emits one stream of the values it notifies. Disposing disables them again.
     */
    fun setupNotification(uuid: UUID): Observable<Observable<ByteArray>> = characteristic(uuid).flatMapObservable { characteristic ->
        val values = PublishSubject.create<ByteArray>()
        // A second setup of the same UUID replaces this entry, so only the newest stream receives
        // values; RxAndroidBle shares one notification stream among such subscribers.
        notifications[uuid] = values
        val cccd = characteristic.getDescriptor(CLIENT_CONFIG)
        val enable = if (gatt?.setCharacteristicNotification(characteristic, true) != true) {
            Single.error(BleException("Cannot enable notifications of $uuid"))
        } else if (cccd == null) {
            // A characteristic without a client configuration descriptor is still set up here;
            // RxAndroidBle fails that setup with BleCannotSetCharacteristicNotificationException.
            Single.just(Unit)
        } else {
            queue<Any>(DESCRIPTOR) { writeDescriptor(it, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
        }
        enable.map<Observable<ByteArray>> { values.hide() }.toObservable()
            .concatWith(values.ignoreElements())
            .doFinally {
                notifications.remove(uuid, values)
                if (lost == null) runCatching { gatt?.setCharacteristicNotification(characteristic, false) }
            }
    }

    /** Writes [data] to the characteristic in one GATT write and emits [data] once it is acknowledged. */
    fun writeCharacteristic(uuid: UUID, data: ByteArray): Single<ByteArray> = characteristic(uuid).flatMap { characteristic ->
        queue<Any>(WRITE) { g ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(characteristic, data, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.setValue(data) && g.writeCharacteristic(characteristic)
            }
        }.map { data }
    }

    /** Asks for an ATT MTU and emits the one agreed. */
    fun requestMtu(mtu: Int): Single<Int> = queue(MTU) { it.requestMtu(mtu) }

    private fun characteristic(uuid: UUID): Single<BluetoothGattCharacteristic> = discoverServices().map { list ->
        list.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: throw BleException("No characteristic $uuid")
    }

    private fun writeDescriptor(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.setValue(value) && g.writeDescriptor(descriptor)
        }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> queue(kind: Int, start: (BluetoothGatt) -> Boolean): Single<T> = Single.create<Any> {
        synchronized(lock) { pending.addLast(Op(kind, start, it)) }
        runNext()
    }.map { it as T }

    /** Starts the next operation unless one is running. */
    private fun runNext() {
        while (true) {
            val op = synchronized(lock) {
                if (current != null) return
                pending.removeFirstOrNull()?.also { current = it } ?: return
            }
            val g = gatt
            if (lost == null && g != null && !op.emitter.isDisposed && runCatching { op.start(g) }.getOrDefault(false)) return
            synchronized(lock) { if (current === op) current = null }
            op.emitter.tryOnError(lost ?: BleException("GATT operation could not start"))
        }
    }

    /** Completes the running operation when the callback is its own (Android may report an MTU unasked). */
    private fun finish(kind: Int, status: Int, value: Any) {
        val op = synchronized(lock) { current?.takeIf { it.kind == kind }?.also { current = null } } ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            op.emitter.onSuccess(value)
        } else {
            // A failed GATT status gives a plain BleException here; RxAndroidBle reports a
            // BleGattException subtype that carries the status.
            op.emitter.tryOnError(BleException("GATT operation failed with status $status"))
        }
        runNext()
    }

    /** Ends the connection's operations and streams with [error]; false if it had already ended. */
    private fun end(error: BleException): Boolean {
        val ops = synchronized(lock) {
            if (lost != null) return false
            lost = error
            (listOfNotNull(current) + pending).also { current = null; pending.clear() }
        }
        ops.forEach { it.emitter.tryOnError(error) }
        notifications.values.forEach { it.onError(error) }
        notifications.clear()
        return true
    }

    private companion object {
        const val SERVICES = 1
        const val WRITE = 2
        const val DESCRIPTOR = 3
        const val MTU = 4
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
