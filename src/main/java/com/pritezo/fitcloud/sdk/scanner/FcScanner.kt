/*
 * Wraps an RxBleClient scan. scan checks the adapter and picks a scan mode; each scan result then
 * yields a company ID, passes through the optional BaseFilter and, if kept, gets a display name
 * from the optional NameConverter before it is emitted as a Result. The Builder collects the
 * dependencies and the two optional hooks, and build copies them into the scanner.
 */
package com.pritezo.fitcloud.sdk.scanner

import android.bluetooth.le.ScanSettings
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleDevice
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.base.InternalStorage
import com.pritezo.fitcloud.sdk.base.ProcessVisibilityManager
import com.pritezo.fitcloud.sdk.core.EnvironmentHelper
import io.reactivex.rxjava3.core.Observable
import java.util.Optional

/**
 * Scans for watches: reads the company ID from each advertisement's manufacturer data, lets the
 * base filter decide, and converts the advertised name for display.
 */
class FcScanner private constructor(builder: Builder) {

    /**
     * These values are read from the builder once, at construction, so changing the builder after
     * build does not affect this scanner.
     */
    private val rxBleClient = builder.rxBleClient
    private val processVisibilityManager = builder.processVisibilityManager
    private val environmentHelper = builder.environmentHelper
    private val baseFilter = builder.baseFilter
    private val nameConverter = builder.nameConverter

    interface BaseFilter {
        /**
         * Receives NO_COMPANY_ID when there is no manufacturer data, and null when no name was
         * advertised; returning false drops the result.
         */
        fun accept(address: String, name: String?, companyId: Int): Boolean
    }

    interface NameConverter {
        /**
         * Called only for advertisements that carry a name.
         */
        fun convert(name: String, companyId: Int): String
    }

    /**
     * One accepted advertisement. [name] is the converted name, [advertisedName] the one on air;
     * [companyId] is [NO_COMPANY_ID] when the advertisement had no manufacturer data.
     */
    class Result(val device: RxBleDevice, val name: String?, val advertisedName: String?, val companyId: Int, val rssi: Int)

    class Builder(
        internal val rxBleClient: RxBleClient,
        internal val processVisibilityManager: ProcessVisibilityManager,
        internal val environmentHelper: EnvironmentHelper,
        @Suppress("unused") internal val internalStorage: InternalStorage,
    ) {
        internal var baseFilter: BaseFilter? = null
        internal var nameConverter: NameConverter? = null

        fun setBaseFilter(filter: BaseFilter): Builder {
            baseFilter = filter
            return this
        }

        fun setNameConverter(converter: NameConverter): Builder {
            nameConverter = converter
            return this
        }

        fun build(): FcScanner = FcScanner(this)
    }

    /**
     * Scans while subscribed, emitting each accepted advertisement (a device advertising again is
     * emitted again). Scans harder while the app is in the foreground. Fails with BleException
     * when the adapter is off.
     */
    fun scan(): Observable<Result> {
        // Checked when scan() is called, not on each subscription to the returned Observable.
        if (!environmentHelper.isAdapterEnabled()) return Observable.error(BleException("Bluetooth adapter is off"))
        // Foreground state is also sampled once per scan() call; a scan already running keeps its
        // mode.
        val mode = if (processVisibilityManager.isForeground()) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED
        return rxBleClient.scanBleDevices(ScanSettings.Builder().setScanMode(mode).build()).mapOptional { result ->
            val record = result.scanRecord
            val manufacturerData = record?.manufacturerSpecificData
            // Manufacturer data is a SparseArray keyed by company ID; keyAt(0) takes the smallest
            // key when several are present.
            val companyId = if (manufacturerData != null && manufacturerData.size() > 0) manufacturerData.keyAt(0) else NO_COMPANY_ID
            val name = record?.deviceName
            val address = result.bleDevice.macAddress
            // A missing filter keeps every result; only an explicit false drops one.
            if (baseFilter?.accept(address, name, companyId) == false) {
                Optional.empty()
            } else {
                // No advertised name leaves converted null; with no converter the advertised name
                // is used as it is.
                val converted = name?.let { nameConverter?.convert(it, companyId) ?: it }
                Optional.of(Result(result.bleDevice, converted, name, companyId, result.rssi))
            }
        }
    }

    companion object {
        const val NO_COMPANY_ID = -1
    }
}
