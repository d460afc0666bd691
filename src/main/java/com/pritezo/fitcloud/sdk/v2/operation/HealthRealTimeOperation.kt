/*
 * Runs a real-time health measurement for healthType over minute minutes and emits one parsed
 * result per packet. protectedRun subscribes to packets passing HealthRealTimeFilter before it
 * sends the start request. HealthRealTimeEmitterWrapper then turns each packet into an
 * FcHealthDataResult. The packet layout depends on device features read once at construction:
 * TEMPERATURE adds a five-byte block and PRESSURE adds one byte. When the stream ends, fails or is
 * disposed, the same request is sent again with minute 0 and false.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcTemperatureRealTimeException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataType
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class HealthRealTimeOperation(
    private val healthType: Int,
    private val minute: Int,
    deviceInfo: FcDeviceInfo
) :
    FcProtocolOperation<FcHealthDataResult>() {

    /**
     * The TEMPERATURE feature sets the packet layout, meaning bytes 11 to 15 are present. It does
     * not decide whether temperatures are parsed.
     */
    private val supportExtendedHealthData = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TEMPERATURE)
    /**
     * The PRESSURE feature adds the single byte that is read into heartRateExtraValue.
     */
    private val supportHealthExtraValue = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRESSURE)
    /**
     * This checks the requested healthType, not the device. Temperatures are parsed only when the
     * caller asked for them, even if the device supports them.
     */
    private val supportTemperature = FlagUtil.isFlagEnabled(
        healthType, FcHealthDataType.TEMPERATURE
    )
    /**
     * One-off mode applies only to healthType BLOOD_PRESSURE on devices with BLOOD_PRESSURE_AIR_PUMP.
     * It can end the stream before the time limit.
     */
    private val isOneOffMeasureMode =
        healthType == FcHealthDataType.BLOOD_PRESSURE && deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE_AIR_PUMP)

    /**
     * Sends the start request again with minute 0 and false. stopAfterDispose is identical and
     * covers disposal, because doOnTerminate does not run on dispose.
     */
    private fun stopAfterTerminate(
        fcProtocolQueue: FcProtocolQueue,
        releaseSemaphore: FcReleaseSemaphore
    ) {
        fcProtocolQueue.sendProtocolPacket(
            AssistInfoPacketParser.setHealthRealTimeData(healthType, 0, false), releaseSemaphore
        )
    }

    private fun stopAfterDispose(
        fcProtocolQueue: FcProtocolQueue,
        releaseSemaphore: FcReleaseSemaphore
    ) {
        fcProtocolQueue.sendProtocolPacket(
            AssistInfoPacketParser.setHealthRealTimeData(healthType, 0, false), releaseSemaphore
        )
    }

    override fun protectedRun(
        emitter: ObservableEmitter<FcHealthDataResult>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = HealthRealTimeEmitterWrapper(emitter, releaseSemaphore)
        fcProtocolQueue.receiveProtocolPacket()
            .filter(HealthRealTimeFilter)
            .take(minute.toLong(), TimeUnit.MINUTES)
            .doOnTerminate { stopAfterTerminate(fcProtocolQueue, releaseSemaphore) }
            .doOnDispose { stopAfterDispose(fcProtocolQueue, releaseSemaphore) }
            .subscribe(wrapper)
        // The request goes out only after the subscription exists. A failed send is passed to the
        // wrapper as an error.
        try {
            fcProtocolQueue.sendProtocolPacket(
                AssistInfoPacketParser.setHealthRealTimeData(healthType, minute, true),
                releaseSemaphore
            )
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    /**
     * This is an inner class so that parsePacket can read the outer feature flags and
     * isOneOffMeasureMode.
     */
    internal inner class HealthRealTimeEmitterWrapper(
        emitter: ObservableEmitter<FcHealthDataResult>,
        releaseSemaphore: FcReleaseSemaphore
    ) :
        FcQueueBaseEmitterWrapper<FcProtocolPacket, FcHealthDataResult>(emitter, releaseSemaphore) {

        /**
         * Parse failures become stream errors instead of escaping onNext. throwIfFatal rethrows
         * fatal errors rather than reporting them.
         */
        override fun onNext(packet: FcProtocolPacket) {
            try {
                parsePacket(packet)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        fun parsePacket(packet: FcProtocolPacket) {
            val data = packet.keyData

            // Bytes 0 to 5 are skipped and the fixed fields sit at indices 6 to 10, so at least 11
            // bytes are required.
            if (data == null || data.size < 11) {
                throw FcFormatException(packet)
            }
            // Masking with 0xFF reads each byte as 0 to 255, so a raw byte of -1 becomes 255
            // rather than a negative value.
            val dataType = data[6].toInt() and 0xFF
            val seq = data[7].toInt() and 0xFF
            val heartRate = data[8].toInt() and 0xFF
            val step = data[9].toInt() and 0xFF
            val sportState = data[10].toInt() and 0xFF
            var pos = 11
            var temperatureWrist = 0f
            var temperatureBody = 0f
            if (supportExtendedHealthData) {
                // When the extended block is present, bytes 11 to 15 must exist even if
                // temperatures were not requested.
                if (data.size < 16) {
                    throw FcFormatException(packet)
                }
                if (supportTemperature) {
                    //Temperature result code, values above 1 are errors
                    val temperatureResult = data[pos].toInt() and 0xff
                    if (temperatureResult > 1) {
                        throw FcTemperatureRealTimeException(temperatureResult)
                    }

                    // The values are in hundredths of a degree, so 3650 gives 36.5f. Without flag
                    // TEMPERATURE in healthType, both stay 0f.
                    temperatureWrist = BytesUtil.bytes2Short(data, 12, 2, true) / 100f
                    temperatureBody = BytesUtil.bytes2Short(data, 14, 2, true) / 100f
                }
                // pos skips the whole five-byte block whether or not temperatures were parsed. The
                // extra byte is therefore at 16 with the block and at 11 without it.
                pos = 16
            }

            var heartRateExtraValue = 0
            if (supportHealthExtraValue) {
                // For example, with PRESSURE and without TEMPERATURE, pos stays 11, so 12 bytes
                // are needed and byte 11 is read.
                if (data.size < pos + 1) {
                    throw FcFormatException(packet)
                }
                heartRateExtraValue = data[pos].toInt() and 0xFF
            }
            emitter.onNext(
                FcHealthDataResult(
                    dataType,
                    seq,
                    heartRate,
                    step,
                    sportState,
                    temperatureWrist,
                    temperatureBody,
                    heartRateExtraValue
                )
            )

            // Only one-off mode ends early. Otherwise the stream runs until take's time limit, an
            // error or disposal. Because both values are unsigned, 0 counts as not yet measured.
            if (isOneOffMeasureMode && heartRate > 0 && step > 0) {
                //In one-off measure mode, both values being present completes the measurement
                onComplete()
            }
        }
    }
}
