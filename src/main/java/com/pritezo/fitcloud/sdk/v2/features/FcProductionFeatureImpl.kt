/*
 * Sends production-line commands to the device through the connector, mostly as FcProtocolPacket
 * requests built from a two-number header and an optional keyData payload. Methods that expect a
 * reply call singleResponseOperation with the request and a second packet whose key is one above
 * the request's, then map the reply through a private mapper to a Boolean or Int. Guard checks run
 * before anything is sent: the config feature's device info gates name changes, and the data
 * feature's sync state gates G-sensor streaming. Most failures come back as error streams, but
 * setSubProjectNum throws directly from the call.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.connector.singleResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcSyncBusyException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.production.FcAssistInfo
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import com.pritezo.fitcloud.sdk.v2.operation.GSensorStartOperation
import com.pritezo.fitcloud.sdk.v2.operation.SleepRawOperation
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * configFeature is read only for its deviceInfo feature check, and dataFeature only for isSyncing,
 * so neither is changed here.
 */
internal class FcProductionFeatureImpl(
    private val connector: FcBaseConnector,
    private val configFeature: FcConfigFeature,
    private val dataFeature: FcDataFeature,
) : FcProductionFeature {

    override fun requestAssistInfo(): Single<FcAssistInfo> {
        return connector.singleResponseOperation(
            FcProtocolPacket(2, 96),
            FcProtocolPacket(2, 97)
        ).map {
            AssistInfoPacketParser.parseAssistInfo(it)
        }
    }

    override fun openGSensorRealTimeData(): Observable<ByteArray> {
        return when {
            // Starting the G-sensor stream during a data sync is refused with FcSyncBusyException,
            // delivered as an Observable error rather than thrown.
            !dataFeature.isSyncing() -> {
                connector.operation(GSensorStartOperation())
            }
            else -> {
                Observable.error(FcSyncBusyException())
            }
        }
    }

    override fun requestSleepRaw(): Single<List<FcSleepRawItem>> {
        // singleOrError makes the result fail if the operation completes without emitting or emits
        // more than one list.
        return connector.operation(SleepRawOperation()).singleOrError()
    }

    override fun setEngineeringMode(): Completable {
        // No reply packet is named, so this Completable does not depend on any answer from the
        // device.
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                127
            )
        )
    }

    override fun setSuccessPage(
        successPage: Int,
        durationSeconds: Int,
        successAction: Int
    ): Completable {
        // Payload layout is page (16-bit, high byte first), duration (16-bit, high byte first),
        // action byte, and a final byte left zero. For example, successPage 258 gives bytes 0x01,
        // 0x02, and durationSeconds above 65535 keeps only its low 16 bits.
        val keyData = ByteArray(6)
        keyData[0] = (successPage shr 8 and 0xFF).toByte()
        keyData[1] = (successPage and 0xFF).toByte()
        keyData[2] = (durationSeconds shr 8 and 0xFF).toByte()
        keyData[3] = (durationSeconds and 0xFF).toByte()
        keyData[4] = successAction.toByte()
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                111,
                keyData
            )
        )
    }

    override fun setDeviceName(
        setNameMode: Int,
        successAction: Int,
        broadcastAddSuffix: Boolean,
        uiAddSuffix: Boolean,
        spacer: Byte,
        content: String?
    ): Single<Boolean> {
        // Feature flag guarding device name changes
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.SETTING_DEVICE_NAME)) {
            // The feature check runs before the mode is validated, so an unsupported device
            // reports FcUnSupportFeatureException even for an invalid mode.
            return Single.error(FcUnSupportFeatureException())
        }
        val keyData: ByteArray
        when (setNameMode) {
            FcProductionFeature.SetNameMode.CLEAR -> {
                // In CLEAR mode, every byte except successAction at index 1 stays zero, so
                // keyData[0] already carries the mode value CLEAR (0).
                keyData = ByteArray(6)
                keyData[1] = successAction.toByte()
            }
            FcProductionFeature.SetNameMode.NORMAL -> {
                // Kotlin's toByteArray encodes as UTF-8, so the limits below count bytes, not
                // characters, and a non-ASCII letter can use two or more.
                val contentBytes = content?.toByteArray()
                val contentSize = contentBytes?.size ?: 0
                // Adding the broadcast suffix lowers the allowed content to 13 bytes, compared
                // with 17 without it.
                if (broadcastAddSuffix && contentSize > 13) {
                    return Single.error(IllegalArgumentException("broadcastAddSuffix is True, content.getBytes() length limit 13"))
                }
                if (!broadcastAddSuffix && contentSize > 17) {
                    return Single.error(IllegalArgumentException("broadcastAddSuffix is False, content.getBytes() length limit 17"))
                }
                // Header is mode, action, broadcast flag, UI flag, spacer, then content length,
                // followed by the content. Both flags are inverted: 0 means add the suffix and 1
                // means do not. For content "Band", keyData is 10 bytes with keyData[5] = 4.
                keyData = ByteArray(contentSize + 6)
                keyData[0] = FcProductionFeature.SetNameMode.NORMAL.toByte()
                keyData[1] = successAction.toByte()
                keyData[2] = (if (broadcastAddSuffix) 0 else 1).toByte()
                keyData[3] = (if (uiAddSuffix) 0 else 1).toByte()
                keyData[4] = spacer
                keyData[5] = contentSize.toByte()
                // Null or empty content leaves just the 6-byte header, with length 0.
                if (!contentBytes.isNullOrEmpty()) {
                    System.arraycopy(
                        contentBytes,
                        0,
                        keyData,
                        6,
                        contentSize
                    )
                }
            }
            else -> {
                return Single.error(IllegalArgumentException("mode should be define in [FcProductionFeature.SetNameMode]"))
            }
        }

        return connector.singleResponseOperation(
            FcProtocolPacket(
                2,
                101,
                keyData
            ),
            FcProtocolPacket(
                2,
                102
            )
        ).map {
            DeviceNameResultMapper.toResult(it)
        }
    }

    override fun setAudioDeviceName(
        setNameMode: Int,
        successAction: Int,
        audioBtSuffix: Int,
        spacer: Byte,
        content: String?
    ): Single<Boolean> {
        // Feature flag guarding device name changes
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.SETTING_DEVICE_NAME)) {
            return Single.error(FcUnSupportFeatureException())
        }
        val keyData: ByteArray
        when (setNameMode) {
            FcProductionFeature.SetNameMode.CLEAR -> {
                // As in setDeviceName, CLEAR leaves index 0 at zero for the mode and sets only the
                // action at index 1, but this payload is 5 bytes.
                keyData = ByteArray(5)
                keyData[1] = successAction.toByte()
            }
            FcProductionFeature.SetNameMode.NORMAL -> {
                // No length limit is checked here, and the content length is stored in the single
                // byte at index 4.
                val contentBytes = content?.toByteArray()
                val contentSize = contentBytes?.size ?: 0
                // Layout is mode, action, audioBtSuffix, spacer, length, then content starting at
                // index 5, one byte shorter than the setDeviceName header.
                keyData = ByteArray(contentSize + 5)
                keyData[0] = FcProductionFeature.SetNameMode.NORMAL.toByte()
                keyData[1] = successAction.toByte()
                keyData[2] = audioBtSuffix.toByte()
                keyData[3] = spacer
                keyData[4] = contentSize.toByte()
                if (!contentBytes.isNullOrEmpty()) {
                    System.arraycopy(
                        contentBytes,
                        0,
                        keyData,
                        5,
                        contentSize
                    )
                }
            }
            else -> {
                return Single.error(IllegalArgumentException("mode should be define in [FcProductionFeature.SetNameMode]"))
            }
        }

        return connector.singleResponseOperation(
            FcProtocolPacket(
                2,
                -120,
                keyData
            ),
            FcProtocolPacket(
                2,
                -119
            )
        ).map {
            AudioNameResultMapper.toResult(it)
        }
    }

    override fun setDeviceAddress(address: Long, successAction: Int): Single<Boolean> {
        val addressBytes = BytesUtil.long2Bytes(address, true)
        val keyData = ByteArray(7)
        // Low 48 bits of the address, least significant byte first
        for (i in 0..5) {
            keyData[i] = addressBytes[7 - i]
        }
        // The action byte follows the six address bytes and completes the 7-byte payload.
        keyData[6] = successAction.toByte()
        return connector.singleResponseOperation(
            FcProtocolPacket(2, 94, keyData),
            FcProtocolPacket(2, 95)
        ).map {
            DeviceAddressResultMapper.toResult(it)
        }
    }

    override fun setSubProjectNum(subProjectNum: String): Single<Int> {
        // Only the first decoded byte is sent, so "0A" and "0A0B" both send 0x0A, and index 0 is
        // always zero.
        val decodedBytes = BytesUtil.hexStr2Bytes(subProjectNum)
        if (!decodedBytes.isNullOrEmpty()) {
            val keyData = ByteArray(2)
            keyData[0] = 0
            keyData[1] = decodedBytes[0]
            return connector.singleResponseOperation(
                FcProtocolPacket(
                    1,
                    3,
                    keyData
                ),
                FcProtocolPacket(
                    1,
                    4
                )
            ).map {
                SubProjectNumResultMapper.toResult(it)
            }
        }
        // Empty or undecodable input throws here, at the call, instead of returning an error
        // Single, so callers must catch it themselves.
        throw IllegalArgumentException()
    }

    /**
     * The three Boolean mappers all treat a first reply byte of 0 as success and any other value
     * as failure. An empty or null reply payload throws FcFormatException inside map, so it
     * reaches the caller as the Single's error.
     */
    private object DeviceNameResultMapper {
        fun toResult(packet: FcProtocolPacket): Boolean {
            val keyData = packet.keyData
            if (!keyData.isNullOrEmpty()) {
                return keyData[0] == 0.toByte()
            }
            throw FcFormatException(packet)
        }
    }

    private object AudioNameResultMapper {
        fun toResult(packet: FcProtocolPacket): Boolean {
            val keyData = packet.keyData
            if (!keyData.isNullOrEmpty()) {
                return keyData[0] == 0.toByte()
            }
            throw FcFormatException(packet)
        }
    }

    private object DeviceAddressResultMapper {
        fun toResult(packet: FcProtocolPacket): Boolean {
            val keyData = packet.keyData
            if (!keyData.isNullOrEmpty()) {
                return keyData[0] == 0.toByte()
            }
            throw FcFormatException(packet)
        }
    }

    private object SubProjectNumResultMapper {
        fun toResult(packet: FcProtocolPacket): Int {
            val keyData = packet.keyData
            if (!keyData.isNullOrEmpty()) {
                // Masking with 0xFF reads the byte as unsigned, so a reply byte 0xFF gives 255
                // rather than -1.
                return (keyData[0].toInt() and 0xFF)
            }
            throw FcFormatException(packet)
        }
    }
}
