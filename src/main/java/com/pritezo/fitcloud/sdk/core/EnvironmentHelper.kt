/*
 * Looks the adapter up from the system service on every access and turns the system's adapter
 * state broadcasts into a stream of on/off values.
 */
package com.pritezo.fitcloud.sdk.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable

/**
 * The phone's Bluetooth adapter as the SDK sees it.
 */
class EnvironmentHelper(private val context: Context) {

    /**
     * Null when there is no Bluetooth service or adapter, which hasAdapter and isAdapterEnabled
     * treat as absent and off.
     */
    val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun hasAdapter(): Boolean = bluetoothAdapter != null

    fun isAdapterEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * Emits the current switch state, then each change the system broadcasts
     * (ACTION_STATE_CHANGED: on is true, off is false; the states in between are skipped).
     */
    fun observerAdapterEnabled(): Observable<Boolean> = Observable.create<Boolean> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> emitter.onNext(true)
                    BluetoothAdapter.STATE_OFF -> emitter.onNext(false)
                }
            }
        }
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while the system's
        // state broadcast still arrives.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        emitter.setCancellable { context.unregisterReceiver(receiver) }
        // The current state is read after registering, so a change broadcast in between is not
        // lost; distinctUntilChanged drops the repeat when the broadcast and this read agree. Each
        // subscriber registers its own receiver.
        emitter.onNext(isAdapterEnabled())
    }.distinctUntilChanged()
}
