package com.pritezo.fitcloud.sdk.v2.model.data

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.protocol.data.DataDecodeRunner
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.BloodPressureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.BloodPressureMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.EcgDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.GameDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.HeartRateDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.HeartRateMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.OxygenDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.OxygenMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.PressureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.PressureMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.RespiratoryRateDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.RespiratoryRateMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.SleepDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.StepDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.TemperatureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.TemperatureDecoder2

/**
 * Raw data synced from the device, decoded by the method matching its [type].
 */
class FcSyncData internal constructor(
        @FcSyncDataType
        val type: Int,
        val data: List<ByteArray>,
        val deviceInfo: FcDeviceInfo,
) {

    /**
     * Check type is 3
     */
    fun toHeartRate(): List<FcHeartRateData>? {
        // require throws IllegalArgumentException when the type does not match, so callers should
        // switch on type before choosing a to* method.
        require(type == 3)
        return DataDecodeRunner.decode(this, HeartRateDecoder())
    }

    /**
     * Check type is 131
     */
    fun toHeartRateMeasure(): List<FcHeartRateData>? {
        // Each measure type is its periodic type plus 128, for example 3 + 128 = 131 here and 5 +
        // 128 = 133 for blood pressure.
        require(type == 131)
        return DataDecodeRunner.decode(this, HeartRateMeasureDecoder())
    }

    /**
     * Check type is 5
     */
    fun toBloodPressure(): List<FcBloodPressureData>? {
        require(type == 5)
        return DataDecodeRunner.decode(this, BloodPressureDecoder())
    }

    /**
     * Check type is 133
     */
    fun toBloodPressureMeasure(): List<FcBloodPressureMeasureData>? {
        require(type == 133)
        // The decoder depends on whether this device supports BLOOD_PRESSURE_AIR_PUMP, so the same
        // bytes may decode differently on different devices.
        return DataDecodeRunner.decode(this, BloodPressureMeasureDecoder(deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE_AIR_PUMP)))
    }

    /**
     * Check type is 4
     */
    fun toOxygen(): List<FcOxygenData>? {
        require(type == 4)
        return DataDecodeRunner.decode(this, OxygenDecoder())
    }

    /**
     * Check type is 132
     */
    fun toOxygenMeasure(): List<FcOxygenData>? {
        require(type == 132)
        return DataDecodeRunner.decode(this, OxygenMeasureDecoder())
    }

    /**
     * No device support anymore
     */
    @Deprecated("No device support anymore")
    fun toRespiratoryRate(): List<FcRespiratoryRateData>? {
        // Still decodes type 6 if such data arrives. Only the annotation marks it unsupported.
        require(type == 6)
        return DataDecodeRunner.decode(this, RespiratoryRateDecoder())
    }

    /**
     * No device support anymore
     */
    @Deprecated("No device support anymore")
    fun toRespiratoryRateMeasure(): List<FcRespiratoryRateData>? {
        require(type == 134)
        return DataDecodeRunner.decode(this, RespiratoryRateMeasureDecoder())
    }

    /**
     * Check type is 18
     */
    fun toPressure(): List<FcPressureData>? {
        require(type == 18)
        return DataDecodeRunner.decode(this, PressureDecoder())
    }

    /**
     * Check type is 146
     */
    fun toPressureMeasure(): List<FcPressureData>? {
        require(type == 146)
        return DataDecodeRunner.decode(this, PressureMeasureDecoder())
    }

    /**
     * Check type is 17
     */
    fun toTemperature(): List<FcTemperatureData>? {
        require(type == 17)
        return DataDecodeRunner.decode(this, TemperatureDecoder())
    }

    /**
     * Check type is 145
     */
    fun toTemperatureMeasure(): List<FcTemperatureData>? {
        require(type == 145)
        return DataDecodeRunner.decode(this, TemperatureDecoder2())
    }

    /**
     * Check type is 1
     */
    fun toStep(): List<FcStepData>? {
        require(type == 1)
        // The step layout depends on device feature STEP_EXTRA.
        return DataDecodeRunner.decode(this, StepDecoder(deviceInfo.isSupportFeature(FcDeviceInfo.Feature.STEP_EXTRA)))
    }

    /**
     * Check type is 19
     */
    fun toGame(): List<FcGameData>? {
        require(type == 19)
        return DataDecodeRunner.decode(this, GameDecoder())
    }

    /**
     * Check type is 7
     */
    fun toEcg(): List<FcEcgData>? {
        require(type == 7)
        return DataDecodeRunner.decode(this, EcgDecoder())
    }

    /**
     * Check type is 16
     */
    fun toSport(): List<FcSportData>? {
        // Sport and GPS records go through SyncDataParser rather than DataDecodeRunner.
        require(type == 16)
        return SyncDataParser.parseSportData(this)
    }

    /**
     * Check type is 10
     */
    fun toGps(): List<FcGpsData>? {
        require(type == 10)
        return SyncDataParser.parseGpsData(this)
    }

    /**
     * Check type is 2
     */
    fun toSleep(): List<FcSleepData>? {
        require(type == 2)
        // The layout depends on device feature NEW_SLEEP_PROTOCOL, while the second decoder flag is
        // always false here.
        return DataDecodeRunner.decode(this, SleepDecoder(deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NEW_SLEEP_PROTOCOL), false))
    }

    /**
     * Check type is 255
     */
    fun toTodayTotal(): FcTodayTotalData? {
        require(type == 255)
        // Needs both the counter block at index 0 and the time bytes at index 1. Otherwise the
        // result is null instead of an exception.
        if (data.size < 2) return null
        // Elements may be null when the list comes from Java callers
        val dataBytes: ByteArray? = data[0]
        // 30 bytes cover six 4-byte fields (0 to 23) plus three 2-byte fields (24 to 29), so the
        // reads below never run past the end.
        if (dataBytes == null || dataBytes.size < 30) return null
        val timeBytes: ByteArray? = data[1]
        // The time comes from the second element as a long. The counters are read in fixed offset
        // order.
        return FcTodayTotalData(BytesUtil.bytes2Long(timeBytes!!, true),
                BytesUtil.bytes2Int(dataBytes, 0, 4, true),
                BytesUtil.bytes2Int(dataBytes, 4, 4, true),
                BytesUtil.bytes2Int(dataBytes, 8, 4, true),
                BytesUtil.bytes2Int(dataBytes, 12, 4, true),
                BytesUtil.bytes2Int(dataBytes, 16, 4, true),
                BytesUtil.bytes2Int(dataBytes, 20, 4, true),
                BytesUtil.bytes2Int(dataBytes, 24, 2, true),
                BytesUtil.bytes2Int(dataBytes, 26, 2, true),
                BytesUtil.bytes2Int(dataBytes, 28, 2, true)
        )
    }
}
