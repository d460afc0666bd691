package com.pritezo.fitcloud.sdk.v2

import android.bluetooth.BluetoothDevice
import android.service.notification.NotificationListenerService

import androidx.annotation.CheckResult

import com.polidea.rxandroidble3.RxBleDevice
import com.pritezo.fitcloud.sdk.connector.FcConnectorError
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.connector.FcDisconnectedReason
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.FcDataFeature
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeature
import com.pritezo.fitcloud.sdk.v2.features.FcProductionFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSpecialFeature

import io.reactivex.rxjava3.core.Observable

import java.io.File

/**
 * Connection entry point. The FcSDK.connector property creates one instance per FcSDK the first
 * time it is read. A connect overload starts a connection. disconnect stops it or cancels a
 * connection still in progress. close releases resources.
 */
interface FcConnector {

    /**
     * Marked CheckResult so lint flags a call whose Observable is dropped. An Observable delivers
     * nothing until it is subscribed, so an ignored result reports no state change. For a one-off
     * read, use connectorState.
     */
    @CheckResult
    fun observerConnectorState(): Observable<FcConnectorState>

    /**
     * Errors come through this separate stream. The reason for the last disconnect can also be
     * read afterwards from disconnectedReason. CheckResult applies here as it does for the state
     * stream.
     */
    @CheckResult
    fun observerConnectorError(): Observable<FcConnectorError>

    /**
     * Current connector state.
     */
    val connectorState: FcConnectorState

    /**
     * Current device, or null if not connected
     */
    val device: BluetoothDevice?

    /**
     * Returns the time at which the next reconnection attempt is scheduled.
     */
    val nextRetryTime: Long

    /**
     * Whether this current connection is performing "Bind And Login"
     * or "Auth And Login" or not
     */
    val isBindOrLogin: Boolean

    /**
     * Returns the disconnection reason for the last disconnection event.
     */
    val disconnectedReason: FcDisconnectedReason

    /**
     * Enters the connecting state.
     *
     * @param address The mac address of the device your want to establish connection with.
     * @param userId used to bind or login.
     * @param bindOrLogin false for login, otherwise for bind.
     * See [isBindOrLogin]
     */
    fun connect(
        address: String,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    )

    /**
     * Enters the connecting state.
     *
     * @param device the device your want to establish connection with.
     * @param userId used to bind or login.
     * @param bindOrLogin false for login, otherwise for bind.
     * See [isBindOrLogin]
     */
    fun connect(
        device: BluetoothDevice,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    )

    /**
     * Enters the connecting state.
     *
     * @param device the device your want to establish connection with.
     * @param userId used to bind or login.
     * @param bindOrLogin false for login, otherwise for bind.
     * See [isBindOrLogin]
     */
    fun connect(
        device: RxBleDevice,
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float
    )

    /**
     * Used to disconnect the device or cancel an ongoing connection procedure.
     */
    fun disconnect()

    /**
     * reconnect to last connect device
     */
    fun reconnect()

    /**
     * Release resources
     */
    fun close()

    /**
     * Return the config feature.
     */
    fun configFeature(): FcConfigFeature

    /**
     * Return the settings feature.
     */
    fun settingsFeature(): FcSettingsFeature

    /**
     * Return the message feature.
     */
    fun messageFeature(): FcMessageFeature

    /**
     * Return the data feature.
     */
    fun dataFeature(): FcDataFeature

    /**
     * Return the special feature.
     */
    fun specialFeature(): FcSpecialFeature

    /**
     * Return the production feature.
     */
    fun productionFeature(): FcProductionFeature

    /**
     * Create new DFU manager which can used to upgrade the device.
     * @param fileDir used to save temp file
     */
    fun newDfuManager(logEnabled: Boolean = true, fileDir: File? = null): FcDfuManager

    /**
     * Phone state handling for the device, which needs the Reading Phone State Permission.
     */
    fun telephonyControlPhoneStatePermission()

    /**
     * Music control needs to listen to the notifications of the current system.
     * @param service in app module, a service which extends [android.service.notification.NotificationListenerService]
     */
    fun musicControlNotificationListenerService(service: NotificationListenerService?)

    /**
     * Exit silent mode and need permission [android.Manifest.permission.ACCESS_NOTIFICATION_POLICY]
     */
    fun mediaControlExitSilentMode()
}
