// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its RxBleDevice, one
// remote device and its single connection, working through android.bluetooth.
package com.polidea.rxandroidble3

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.polidea.rxandroidble3.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble3.exceptions.BleException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class RxBleDevice internal constructor(private val context: Context, val bluetoothDevice: BluetoothDevice) {

    private val current = BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED)
    private val states = current.toSerialized()
    private val inUse = AtomicBoolean(false)

    val macAddress: String get() = bluetoothDevice.address

    /** The name Android knows for the device (from its advertisements), or null. */
    val name: String? get() = bluetoothDevice.name

    val connectionState: RxBleConnectionState get() = current.value!!

    /** Changes of [connectionState] only; the current state is not replayed. */
    fun observeConnectionStateChanges(): Observable<RxBleConnectionState> = states.distinctUntilChanged().skip(1)

    /**
     * Connects on subscription and emits the connection once the link is up. The link lasts until
     * the subscription is disposed (which disconnects) or is lost: then the stream fails with
     * BleDisconnectedException. One connection at a time: a second subscription fails with
     * BleException.
     */
    fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.create { emitter ->
        if (!inUse.compareAndSet(false, true)) {
            // RxAndroidBle reports this case with BleAlreadyConnectedException, a subclass of
            // BleException; here it is a plain BleException.
            emitter.onError(BleException("Already connected to $macAddress"))
            return@create
        }
        val connection = RxBleConnection(this) {
            states.onNext(RxBleConnectionState.DISCONNECTED)
            emitter.tryOnError(it)
        }
        emitter.setCancellable {
            connection.close()
            states.onNext(RxBleConnectionState.DISCONNECTED)
            inUse.set(false)
        }
        states.onNext(RxBleConnectionState.CONNECTING)
        connection.open(context, autoConnect) {
            states.onNext(RxBleConnectionState.CONNECTED)
            emitter.onNext(connection)
        }
    }
}
