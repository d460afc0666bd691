/*
 * Follows the audio-device address messages from construction until release and keeps three things
 * in step: the preferences, two BehaviorSubjects seeded from them, and the phone's bond with the
 * device. Reads go through the subjects. Writes go to preferences first and then to the subject,
 * so observers and later launches see the same values.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.utils.BondHelper
import com.pritezo.fitcloud.sdk.v2.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

/**
 * The watch's classic-Bluetooth audio device. The watch reports its address in message 10001
 * (AUDIO_DEVICE_ADDRESS); a watch that reported one supports an audio device. The support state,
 * the address and the auto-bond flag are kept in the SDK's preferences; with auto-bond set, a reported device that is
 * not bonded yet is bonded over BR/EDR.
 */
internal class AudioDeviceFeature(
    connector: FcBaseConnector,
    @Suppress("UNUSED_PARAMETER") configFeature: FcConfigFeature,
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val adapter: BluetoothAdapter?,
    private val sharedPreferences: SharedPreferences,
) {

    companion object {
        private const val TAG = "Fc#AudioDevice"
        private const val KEY_AUTO_BOND = "audio_device_auto_bond"
        private const val KEY_ADDRESS = "audio_device_address"
        private const val KEY_SUPPORT = "audio_device_support"
    }

    /**
     * Seeded from preferences, so support learned in an earlier run is known before the watch
     * reports again.
     */
    private val supportSubject = BehaviorSubject.createDefault(
        sharedPreferences.getBoolean(KEY_SUPPORT, false)
    )

    private val addressSubject = BehaviorSubject.createDefault(
        Optional(sharedPreferences.getString(KEY_ADDRESS, null))
    )

    /**
     * Subscribed at construction, so messages are followed for the object's whole life; only
     * release ends this.
     */
    private val messageSubscription: Disposable = connector.observerFcMessage()
        .filter { it.type == FcMessageType.AUDIO_DEVICE_ADDRESS }
        .subscribe({ onAddress(it.data as String) }) { Timber.tag(TAG).w(it) }

    var autoBond: Boolean
        get() = sharedPreferences.getBoolean(KEY_AUTO_BOND, false)
        set(value) {
            sharedPreferences.edit().putBoolean(KEY_AUTO_BOND, value).apply()
            // Turning auto-bond on bonds the known device at once instead of waiting for the next
            // report; turning it off leaves existing bonds as they are.
            if (value) currentAddress()?.let { bond(it) }
        }

    private fun onAddress(address: String) {
        // Support only ever goes from false to true; nothing here sets it back.
        if (!isSupported()) {
            sharedPreferences.edit().putBoolean(KEY_SUPPORT, true).apply()
            supportSubject.onNext(true)
        }
        // A repeat of the current address writes and emits nothing, but still reaches the bond
        // step below.
        if (address != currentAddress()) {
            sharedPreferences.edit().putString(KEY_ADDRESS, address).apply()
            addressSubject.onNext(Optional(address))
        }
        if (autoBond) bond(address)
    }

    private fun bond(address: String) {
        val device = adapter?.getRemoteDevice(address) ?: return
        // Devices already bonded or bonding are skipped, so repeated reports never start a second
        // bond.
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            Timber.tag(TAG).i("bond %s:%b", address, BondHelper.createBond(device))
        }
    }

    fun isSupported(): Boolean = supportSubject.value == true

    /**
     * A new subscriber gets the current value first; distinctUntilChanged then passes only
     * changes.
     */
    fun observeSupported(): Observable<Boolean> = supportSubject.distinctUntilChanged()

    /**
     * Null when no address has been reported or unbind has forgotten it.
     */
    fun currentAddress(): String? = addressSubject.value?.value

    fun observeAddress(): Observable<Optional<String>> = addressSubject.distinctUntilChanged()

    /**
     * Removes the bond with [address] and forgets it as the audio device; a null address only
     * completes.
     */
    fun unbind(address: String?): Completable = Completable.fromAction {
        // Runs on each subscription, not when unbind is called.
        if (address == null) return@fromAction
        val device = adapter?.getRemoteDevice(address)
        if (device != null && device.bondState != BluetoothDevice.BOND_NONE) {
            BondHelper.removeBond(device)
        }
        // Only the current address is forgotten; unbinding another device removes its bond but
        // keeps the stored address.
        if (address == currentAddress()) {
            sharedPreferences.edit().remove(KEY_ADDRESS).apply()
            addressSubject.onNext(Optional(null))
        }
    }

    fun release() {
        // Only message updates stop; the subjects and preferences keep their values.
        messageSubscription.dispose()
    }
}
