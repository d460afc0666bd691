package com.pritezo.fitcloud.sdk.v2

import android.app.Application

import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.exception.FcException
import com.pritezo.fitcloud.sdk.scanner.FcScanner
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures

import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeoutException

class FcSDK private constructor(builder: Builder) {
    private val core: FcCore
    val rxBleClient: RxBleClient

    /**
     * Built on first read and reused for the life of this FcSDK. By then core is already set,
     * because init runs during construction.
     */
    val scanner: FcScanner by lazy { createScanner(core) }

    /**
     * The builder's fields are read on first access, not at build(). Changes made to the builder
     * between build() and that access still reach the connector.
     */
    val connector: FcConnector by lazy {
        createConnector(core,
            builder.builtInFeatures,
            builder.testStrictMode,
            builder.testDeviceNameRegex
        )
    }

    init {
        val application = builder.application
        // With no client from the builder, each FcSDK creates its own from the application.
        val client = builder.rxBleClient ?: RxBleClient.create(application)
        core = FcCore(application, client)
        rxBleClient = core.rxBleClient
    }

    /**
     * Returns true if the app is considered to be in the foreground.
     */
    fun isForeground(): Boolean {
        return core.processVisibilityManager.isForeground()
    }

    /**
     * Sets whether the app is considered to be in the foreground.
     *
     * @param value True if in the foreground, false otherwise.
     */
    fun setForeground(value: Boolean) {
        core.processVisibilityManager.setForeground(value)
    }

    /**
     * @return True if the current device has a BLE adapter, the adapter is enabled.
     * Return false otherwise.
     */
    fun isAdapterEnabled(): Boolean {
        return core.environmentHelper.isAdapterEnabled()
    }

    /**
     * Observes the Bluetooth adapter switch state.
     */
    fun observerAdapterEnabled(): Observable<Boolean> {
        return core.environmentHelper.observerAdapterEnabled()
    }

    /**
     * If need make Connector can reconnect more frequently
     * @param isEnabled true to reconnect more frequently
     */
    fun setReConnectFrequent(isEnabled: Boolean) {
        core.setReConnectFrequent(isEnabled)
    }

    /**
     * Each build() makes a new FcSDK with its own FcCore.
     */
    class Builder(internal val application: Application) {
        internal var rxBleClient: RxBleClient? = null
        internal var testStrictMode = false
        internal var testDeviceNameRegex: String? = null
        internal var builtInFeatures: FcBuiltInFeatures? = null

        /**
         * Sets the BLE client to use.
         * Can be left unspecified, then a client is created from the application.
         */
        fun setRxBleClient(rxBleClient: RxBleClient): Builder {
            this.rxBleClient = rxBleClient
            return this
        }

        /**
         * Sets the test strict mode passed to the connector.
         */
        fun setTestStrictMode(testStrictMode: Boolean): Builder {
            this.testStrictMode = testStrictMode
            return this
        }

        /**
         * Sets the test device name regex passed to the connector.
         * @see [setTestStrictMode]
         */
        fun setTestDeviceNameRegex(testDeviceNameRegex: String?): Builder {
            this.testDeviceNameRegex = testDeviceNameRegex
            return this
        }

        /**
         * Chooses the built in features used by the connector.
         */
        fun setBuiltInFeatures(features: FcBuiltInFeatures): Builder {
            this.builtInFeatures = features
            return this
        }

        fun build(): FcSDK {
            return FcSDK(this)
        }
    }

    companion object {
        /**
         * Mutable static field on FcSDK, shared by every FcSDK instance rather than held per
         * instance.
         */
        @JvmField
        var ECG_PRODUCTION_TEST = false

        @JvmField
        var UPGRADE_PRODUCTION_TEST = false

        /**
         * The scanner's base filter drops any advertisement whose company ID is not one of these
         * three.
         */
        const val COMPANY_ID_1 = 0x5448
        const val COMPANY_ID_2 = 0x4254
        const val COMPANY_ID_3 = 0x5A54

        /**
         * Holds exact classes only. Whether subclasses are covered depends on how the caller
         * checks membership.
         */
        fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable?>?> {
            return setOf(
                BleException::class.java,
                FcException::class.java,
                TimeoutException::class.java,
                InterruptedException::class.java,
            )
        }

        fun createScanner(fcCore: FcCore): FcScanner {
            return FcScanner.Builder(
                fcCore.rxBleClient,
                fcCore.processVisibilityManager,
                fcCore.environmentHelper,
                fcCore.internalStorage
            )
                .setBaseFilter(object : FcScanner.BaseFilter {
                    // Address and name are ignored; only the company ID decides.
                    override fun accept(address: String, name: String?, companyId: Int): Boolean {
                        return companyId == COMPANY_ID_1
                                || companyId == COMPANY_ID_2
                                || companyId == COMPANY_ID_3
                    }
                })
                .setNameConverter(object : FcScanner.NameConverter {
                    override fun convert(name: String, companyId: Int): String {
                        // Only under COMPANY_ID_1, one leading H of either case is removed.
                        // "H1234" becomes "1234", and "h" becomes an empty name. Names under the
                        // other IDs are returned unchanged.
                        return if (companyId == COMPANY_ID_1 && name.startsWith("H", true)) {
                            name.substring(1)
                        } else name
                    }
                })
                .build()
        }

        private fun createConnector(
            fcCore: FcCore,
            builtInFeatures: FcBuiltInFeatures?,
            testStrictMode: Boolean = false,
            testDeviceNameRegex: String? = null
        ): FcConnector {
            return FcDeviceConnector(fcCore, builtInFeatures, testStrictMode, testDeviceNameRegex)
        }
    }
}
