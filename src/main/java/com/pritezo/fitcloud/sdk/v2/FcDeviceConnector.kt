/*
 * Wraps a single FcBaseConnector and builds the feature objects that share it, so that apps can
 * connect to and control a wearable over Bluetooth LE. Construction registers the operations that
 * run before the link counts as connected: authentication, then (outside ECG production test) an
 * SDK-function packet, user info, config and an optional time sync. Each connect entry point
 * stores the new auth and user-info values. It closes an established link if the auth call reports
 * a change, and queues a one-off user-info write for the next CONNECTED state if the user-info
 * call reports a change. Only then does it start the connection. Most other members hand straight
 * through to baseConnector, and release() tears the features down before the base connector.
 */
package com.pritezo.fitcloud.sdk.v2

import android.bluetooth.BluetoothDevice
import android.os.Environment
import android.service.notification.NotificationListenerService
import com.polidea.rxandroidble3.RxBleDevice
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.FcConnectorError
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.connector.FcDisconnectedReason
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.util.ObservableRetryDelay
import com.pritezo.fitcloud.sdk.util.ObservableRetryStrategy
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.FcDataFeature
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeature
import com.pritezo.fitcloud.sdk.v2.features.FcProductionFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSettingsFeature
import com.pritezo.fitcloud.sdk.v2.features.FcSpecialFeature
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.DataSyncFeature
import com.pritezo.fitcloud.sdk.v2.features.FcProductionFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.MessageControlFeature
import com.pritezo.fitcloud.sdk.v2.features.PacketMessageParser
import com.pritezo.fitcloud.sdk.v2.features.SettingsFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.SpecialFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.builtin.AutoLanguageControl
import com.pritezo.fitcloud.sdk.v2.features.builtin.GpsHotStartFeature
import com.pritezo.fitcloud.sdk.v2.features.builtin.MediaControl
import com.pritezo.fitcloud.sdk.v2.features.builtin.TelephonyControlImpl
import com.pritezo.fitcloud.sdk.v2.operation.AuthOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.UserInfoOperation
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.io.File
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * When builtInFeatures is null, no language, media, telephony or GPS hot-start control is built,
 * the config cache flags are 0, and automatic time setting stays on for both the data feature and
 * the registered set-time operation.
 */
class FcDeviceConnector(
    private val core: FcCore,
    builtInFeatures: FcBuiltInFeatures?,
    testStrictMode: Boolean,
    testDeviceNameRegex: String?,
) : FcConnector {

    companion object {
        private const val LOG_TAG = "Fc#Connector"
        /**
         * Handed to the base connector builder as its maximum batch size.
         */
        private const val MAX_BATCH_SIZE = 188
    }

    /**
     * Public and shared: every feature, operation and control below is given this same instance,
     * so they all observe and drive one link.
     */
    val baseConnector: FcBaseConnector = FcBaseConnector.Builder(core)
        .setMaxBatchSize(MAX_BATCH_SIZE)
        .setTestStrictMode(testStrictMode)
        .setTestDeviceNameRegex(testDeviceNameRegex)
        .setMessageHandler(PacketMessageParser())
        .build()

    /**
     * With no built-in features the cache flags default to 0.
     */
    private val configFeature = ConfigFeatureImpl(
        baseConnector, core.internalStorage,
        cacheFlags = builtInFeatures?.cacheFlags ?: 0
    )

    /**
     * Exists only if [FcBuiltInFeatures.gpsHotStartProvider] is set
     */
    private val gpsHotStartControl: GpsHotStartFeature? = builtInFeatures?.gpsHotStartProvider?.let {
        GpsHotStartFeature(
            application = core.application,
            baseConnector = baseConnector,
            connector = this,
            internalStorage = core.internalStorage,
            provider = it
        )
    }

    /**
     * Kotlin runs property initializers top to bottom, so gpsHotStartControl must stay declared
     * above this line or the settings feature would receive null even when a provider exists.
     */
    private val settingsFeature = SettingsFeatureImpl(
        baseConnector,
        configFeature,
        core.application,
        core.environmentHelper.bluetoothAdapter,
        core.internalStorage,
        gpsHotStartControl
    )

    /**
     * Built on first access. LazyThreadSafetyMode.NONE adds no locking around that first creation.
     */
    private val messageFeatureHolder = lazy(LazyThreadSafetyMode.NONE) {
        MessageControlFeature(baseConnector, configFeature)
    }

    /**
     * A null builtInFeatures falls back to true here, matching the set-time registration in init.
     */
    private val dataFeatureHolder = lazy(LazyThreadSafetyMode.NONE) {
        DataSyncFeature(
            baseConnector,
            configFeature,
            core.processVisibilityManager,
            builtInFeatures?.autoSetTime ?: true
        )
    }

    private val specialFeatureHolder = lazy(LazyThreadSafetyMode.NONE) {
        SpecialFeatureImpl(baseConnector, configFeature)
    }

    /**
     * This reads dataFeature, so the first access to the production feature also creates the
     * data-sync feature.
     */
    private val productionFeatureHolder = lazy(LazyThreadSafetyMode.NONE) {
        FcProductionFeatureImpl(baseConnector, configFeature, dataFeature)
    }

    internal val messageFeature: MessageControlFeature get() = messageFeatureHolder.value

    val dataFeature: DataSyncFeature get() = dataFeatureHolder.value

    internal val specialFeature: SpecialFeatureImpl get() = specialFeatureHolder.value

    internal val productionFeature: FcProductionFeatureImpl get() = productionFeatureHolder.value

    /**
     * One instance serves every connect overload, the pre-connected registration in init, and the
     * locked read in isBindOrLogin.
     */
    private val authOperation = AuthOperation()
    private val userInfoOperation = UserInfoOperation()

    /**
     * Set at most once in init, according to the built-in flags. Otherwise it stays null, which is
     * why each use goes through ?.
     */
    private var languageControl: AutoLanguageControl? = null
    private var mediaControl: MediaControl? = null
    private var telephonyControl: TelephonyControlImpl? = null

    /**
     * The init block runs after all property initializers above. This means messageFeature used at
     * 137 is read at construction time, creating the message feature eagerly whenever media or
     * music control is on.
     */
    init {
        if (builtInFeatures != null) {
            if (builtInFeatures.autoSetLanguage) {//auto language
                languageControl = AutoLanguageControl(core.application, baseConnector, settingsFeature)
            }
            if (builtInFeatures.mediaControl || builtInFeatures.musicControl) {
                mediaControl = MediaControl(core.application, baseConnector, messageFeature, builtInFeatures.mediaControl, builtInFeatures.musicControl)
            }
            if (builtInFeatures.telephonyControl) {
                telephonyControl = TelephonyControlImpl(core.application, this)
            }
        }

        // A single strategy object is shared by every registration that takes one.
        // SetTimeOperation is registered with null instead. Under ECG_PRODUCTION_TEST only the
        // auth operation is registered.
        val authRetryStrategy = AuthRetryStrategy()
        baseConnector.registerPreConnectedOperation(authOperation, authRetryStrategy)
        if (!FcSDK.ECG_PRODUCTION_TEST) {
            baseConnector.registerPreConnectedOperation(
                FcNoResponseOperation(AssistInfoPacketParser.setSdkFunction()),
                authRetryStrategy
            )
            baseConnector.registerPreConnectedOperation(userInfoOperation, authRetryStrategy)
            baseConnector.registerPreConnectedOperation(configFeature, authRetryStrategy)
            if (builtInFeatures == null || builtInFeatures.autoSetTime) {
                baseConnector.registerPreConnectedOperation(SetTimeOperation(), null)
            }
        }
    }

    /**
     * Returns false only for BleDisconnectedException and true for every other error. It is passed
     * to ObservableRetryDelay for the user-info write in the connect paths.
     */
    private class BleErrorRetryPredicate : Predicate<Throwable> {
        override fun test(it: Throwable): Boolean {
            return it !is BleDisconnectedException
        }
    }

    /**
     * Every create() call builds a new ObservableRetryDelay with arguments 3 and 3000, rather than
     * reusing one instance. Its predicate is false for FcAuthException and true for every other
     * error.
     */
    private class AuthRetryStrategy : ObservableRetryStrategy {
        override fun create(): Function<Observable<Throwable>, Observable<*>> {
            return ObservableRetryDelay(3, 3 * 1000L) {
                it !is FcAuthException
            }
        }
    }

    /**
     * Holds the single pending post-connect user-info write. It is disposed before a replacement
     * is created and in close(), so at most one is alive.
     */
    private var userInfoDisposable: Disposable? = null

    /**
     * Runs the same auth and user-info handling as the connect overloads, but calls connectBlock
     * in place of baseConnector.connect. connectBlock runs synchronously on every call, even when
     * nothing changed.
     */
    fun connectWithUserInfo(
        userId: String,
        bindOrLogin: Boolean,
        sex: Boolean,
        age: Int,
        height: Float,
        weight: Float,
        connectBlock: () -> Unit
    ) {
        // applyAuth is always called, because && evaluates it first. When UPGRADE_PRODUCTION_TEST
        // is set, its result is discarded, so no close is triggered.
        val authChanged = authOperation.applyAuth(userId, bindOrLogin) && !FcSDK.UPGRADE_PRODUCTION_TEST
        Timber.tag(LOG_TAG).i("authChanged:%b", authChanged)
        // The link is only torn down if it had reached PRE_CONNECTED or later. close() also
        // disposes any pending user-info write.
        if (authChanged
            && baseConnector.state >= FcConnectorState.PRE_CONNECTED
        ) {
            close()
        }
        val userInfoChanged = userInfoOperation.updateUserInfo(sex, age, height, weight) && !FcSDK.UPGRADE_PRODUCTION_TEST
        // State is read after the possible close() above, so the user-info branch sees whatever
        // state close() left behind.
        val state = baseConnector.state
        Timber.tag(LOG_TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged
            && state >= FcConnectorState.PRE_CONNECTED
        ) {
            userInfoDisposable?.dispose()
            // startWithItem makes the filter test the current state first. If it is already
            // CONNECTED, the write starts at once. If it is PRE_CONNECTED, the chain waits for a
            // later CONNECTED. If a state below PRE_CONNECTED arrives first, the filter throws and
            // the chain errors out. With no CONNECTED within 30 seconds, timeout errors it as
            // well.
            userInfoDisposable = baseConnector.observerState().startWithItem(state)
                .filter {
                    if (it >= FcConnectorState.PRE_CONNECTED) {
                        it == FcConnectorState.CONNECTED
                    } else {
                        throw IllegalStateException()
                    }
                }
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    // The write is retried through ObservableRetryDelay(3, 1000L, ...) unless the
                    // predicate rejects the error. ignoreElements leaves only completion or error
                    // as the outcome.
                    baseConnector.operation(userInfoOperation)
                        .retryWhen(ObservableRetryDelay(3, 1000L, BleErrorRetryPredicate()))
                        .ignoreElements()
                }
                .doOnSubscribe { Timber.tag(LOG_TAG).i("applyUserInfo start") }
                .doOnDispose { Timber.tag(LOG_TAG).i("applyUserInfo cancel") }
                .subscribe({
                    Timber.tag(LOG_TAG).i("applyUserInfo success")
                }, {
                    // The timeout, the filter's IllegalStateException and a failed write all end
                    // here and are only logged. Nothing further re-queues the write.
                    Timber.tag(LOG_TAG).w(it, "applyUserInfo error")
                })
        }
        connectBlock.invoke()
    }

    /**
     * Uses DISCONNECT_DFU, so disconnectedReason afterwards reports that reason rather than the
     * temporary one used by disconnect().
     */
    fun disconnectForDfu() {
        baseConnector.disconnect(FcDisconnectedReason.DISCONNECT_DFU)
    }

    /**
     * The optional controls and the config feature are released first, and the shared
     * baseConnector last.
     */
    fun release() {
        settingsFeature.release()
        languageControl?.release()
        mediaControl?.release()
        telephonyControl?.release()
        gpsHotStartControl?.release()
        configFeature.release()
        baseConnector.release()
    }

    /**
     * Only logs the hash code when the JVM finalizes the object. It is called by the runtime,
     * hence the unused suppression.
     */
    @Suppress("unused")
    protected fun finalize() {
        Timber.tag(LOG_TAG).i("finalize %d", hashCode())
    }

    /////////////////////////////////////////////////////////////
    //
    // FcConnector
    //
    /////////////////////////////////////////////////////////////

    override fun connect(address: String, userId: String, bindOrLogin: Boolean, sex: Boolean, age: Int, height: Float, weight: Float) {
        // Same auth, close and user-info steps as connectWithUserInfo, ending in
        // baseConnector.connect(address) once the pending write (if any) is subscribed.
        Timber.tag(LOG_TAG).i("connect address:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            address, userId, bindOrLogin, sex, age, height, weight
        )
        val authChanged = authOperation.applyAuth(userId, bindOrLogin) && !FcSDK.UPGRADE_PRODUCTION_TEST
        Timber.tag(LOG_TAG).i("authChanged:%b", authChanged)
        if (authChanged
            && baseConnector.state >= FcConnectorState.PRE_CONNECTED
        ) {
            close()
        }
        val userInfoChanged = userInfoOperation.updateUserInfo(sex, age, height, weight) && !FcSDK.UPGRADE_PRODUCTION_TEST
        val state = baseConnector.state
        Timber.tag(LOG_TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged
            && state >= FcConnectorState.PRE_CONNECTED
        ) {
            userInfoDisposable?.dispose()
            userInfoDisposable = baseConnector.observerState().startWithItem(state)
                .filter {
                    if (it >= FcConnectorState.PRE_CONNECTED) {
                        it == FcConnectorState.CONNECTED
                    } else {
                        throw IllegalStateException()
                    }
                }
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    baseConnector.operation(userInfoOperation)
                        .retryWhen(ObservableRetryDelay(3, 1000L, BleErrorRetryPredicate()))
                        .ignoreElements()
                }
                .doOnSubscribe { Timber.tag(LOG_TAG).i("applyUserInfo start") }
                .doOnDispose { Timber.tag(LOG_TAG).i("applyUserInfo cancel") }
                .subscribe({
                    Timber.tag(LOG_TAG).i("applyUserInfo success")
                }, {
                    Timber.tag(LOG_TAG).w(it, "applyUserInfo error")
                })
        }
        // Called after the user-info chain is set up, so a resulting CONNECTED transition is seen
        // by that chain.
        baseConnector.connect(address)
    }

    /**
     * Identical flow to the address overload, but logs device.address and connects to the
     * BluetoothDevice directly.
     */
    override fun connect(device: BluetoothDevice, userId: String, bindOrLogin: Boolean, sex: Boolean, age: Int, height: Float, weight: Float) {
        Timber.tag(LOG_TAG).i("connect address:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            device.address, userId, bindOrLogin, sex, age, height, weight
        )
        val authChanged = authOperation.applyAuth(userId, bindOrLogin) && !FcSDK.UPGRADE_PRODUCTION_TEST
        Timber.tag(LOG_TAG).i("authChanged:%b", authChanged)
        if (authChanged
            && baseConnector.state >= FcConnectorState.PRE_CONNECTED
        ) {
            close()
        }
        val userInfoChanged = userInfoOperation.updateUserInfo(sex, age, height, weight) && !FcSDK.UPGRADE_PRODUCTION_TEST
        val state = baseConnector.state
        Timber.tag(LOG_TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged
            && state >= FcConnectorState.PRE_CONNECTED
        ) {
            userInfoDisposable?.dispose()
            userInfoDisposable = baseConnector.observerState().startWithItem(state)
                .filter {
                    if (it >= FcConnectorState.PRE_CONNECTED) {
                        it == FcConnectorState.CONNECTED
                    } else {
                        throw IllegalStateException()
                    }
                }
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    baseConnector.operation(userInfoOperation)
                        .retryWhen(ObservableRetryDelay(3, 1000L, BleErrorRetryPredicate()))
                        .ignoreElements()
                }
                .doOnSubscribe { Timber.tag(LOG_TAG).i("applyUserInfo start") }
                .doOnDispose { Timber.tag(LOG_TAG).i("applyUserInfo cancel") }
                .subscribe({
                    Timber.tag(LOG_TAG).i("applyUserInfo success")
                }, {
                    Timber.tag(LOG_TAG).w(it, "applyUserInfo error")
                })
        }
        baseConnector.connect(device)
    }

    /**
     * Identical flow again, using the RxBleDevice's macAddress for the log and passing the
     * RxBleDevice to the base connector.
     */
    override fun connect(device: RxBleDevice, userId: String, bindOrLogin: Boolean, sex: Boolean, age: Int, height: Float, weight: Float) {
        Timber.tag(LOG_TAG).i("connect address:%s userId:%s bindOrLogin:%b sex:%b age:%d height:%f weight:%f",
            device.macAddress, userId, bindOrLogin, sex, age, height, weight
        )
        val authChanged = authOperation.applyAuth(userId, bindOrLogin) && !FcSDK.UPGRADE_PRODUCTION_TEST
        Timber.tag(LOG_TAG).i("authChanged:%b", authChanged)
        if (authChanged
            && baseConnector.state >= FcConnectorState.PRE_CONNECTED
        ) {
            close()
        }
        val userInfoChanged = userInfoOperation.updateUserInfo(sex, age, height, weight) && !FcSDK.UPGRADE_PRODUCTION_TEST
        val state = baseConnector.state
        Timber.tag(LOG_TAG).i("userInfoChanged:%b state:%s", userInfoChanged, state)
        if (userInfoChanged
            && state >= FcConnectorState.PRE_CONNECTED
        ) {
            userInfoDisposable?.dispose()
            userInfoDisposable = baseConnector.observerState().startWithItem(state)
                .filter {
                    if (it >= FcConnectorState.PRE_CONNECTED) {
                        it == FcConnectorState.CONNECTED
                    } else {
                        throw IllegalStateException()
                    }
                }
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    baseConnector.operation(userInfoOperation)
                        .retryWhen(ObservableRetryDelay(3, 1000L, BleErrorRetryPredicate()))
                        .ignoreElements()
                }
                .doOnSubscribe { Timber.tag(LOG_TAG).i("applyUserInfo start") }
                .doOnDispose { Timber.tag(LOG_TAG).i("applyUserInfo cancel") }
                .subscribe({
                    Timber.tag(LOG_TAG).i("applyUserInfo success")
                }, {
                    Timber.tag(LOG_TAG).w(it, "applyUserInfo error")
                })
        }
        baseConnector.connect(device)
    }

    /**
     * Unlike close(), this leaves any pending user-info write subscribed. That write may still run
     * if the link later returns to CONNECTED, or error out when a state below PRE_CONNECTED is
     * emitted.
     */
    override fun disconnect() {
        baseConnector.disconnect(FcDisconnectedReason.DISCONNECT_TEMPORARY)
    }

    override fun reconnect() {
        baseConnector.reconnect()
    }

    /**
     * Closes the base connector before disposing the pending user-info write.
     */
    override fun close() {
        baseConnector.close()
        userInfoDisposable?.dispose()
    }

    override fun observerConnectorState(): Observable<FcConnectorState> {
        return baseConnector.observerState()
    }

    override fun observerConnectorError(): Observable<FcConnectorError> {
        return baseConnector.observerError()
    }

    override val connectorState: FcConnectorState get() {
        return baseConnector.state
    }

    override val device: BluetoothDevice? get() {
        return baseConnector.device
    }

    override val nextRetryTime: Long get() {
        return baseConnector.nextRetryTime
    }

    /**
     * Reads the flag while holding the authOperation monitor.
     */
    override val isBindOrLogin: Boolean get() {
        synchronized(authOperation) {
            return authOperation.isBindOrLogin()
        }
    }

    override val disconnectedReason: FcDisconnectedReason get() {
        return baseConnector.disconnectedReason
    }

    override fun configFeature(): FcConfigFeature {
        return configFeature
    }

    override fun settingsFeature(): FcSettingsFeature {
        return settingsFeature
    }

    /**
     * Calling this, or any of the other lazy feature getters below, creates the feature on first
     * use.
     */
    override fun messageFeature(): FcMessageFeature {
        return messageFeature
    }

    override fun dataFeature(): FcDataFeature {
        return dataFeature
    }

    override fun specialFeature(): FcSpecialFeature {
        return specialFeature
    }

    override fun productionFeature(): FcProductionFeature {
        return productionFeature
    }

    /**
     * Falls back to the app's external Downloads files directory. Android's getExternalFilesDir
     * can return null when shared storage is unavailable, so dir may still be null here.
     */
    override fun newDfuManager(logEnabled: Boolean, fileDir: File?): FcDfuManager {
        val dir = fileDir ?: core.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        return FcDfuManager(core, this, logEnabled, dir)
    }

    /**
     * Does nothing unless telephony control was enabled in the built-in features.
     */
    override fun telephonyControlPhoneStatePermission() {
        telephonyControl?.checkInitialize()
    }

    /**
     * Forwards the service, which may be null. It does nothing unless media or music control was
     * enabled.
     */
    override fun musicControlNotificationListenerService(service: NotificationListenerService?) {
        mediaControl?.setNotificationService(service)
    }

    /**
     * Does nothing unless media or music control was enabled in the built-in features.
     */
    override fun mediaControlExitSilentMode() {
        mediaControl?.exitSilentMode()
    }
}
