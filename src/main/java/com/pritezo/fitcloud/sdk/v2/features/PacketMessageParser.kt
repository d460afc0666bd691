/*
 * Turns inbound protocol packets into FcMessageInfo objects by branching on the command byte and
 * then on the key byte. Many keys map directly to a message type with no payload. Others read
 * keyData to get music sub-types, hang-up SMS text, an audio device MAC address, media button
 * codes, peripheral requests, and real-time sport status or data. Every unknown pair, and every
 * payload that fails its size or value checks, falls through to a null result. The sport branches
 * decode time with AssistInfoPacketParser.parseTimeMillis, and every call is given the same lazily
 * created calendar.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothAdapter
import com.pritezo.fitcloud.sdk.protocol.FcMessageHandler
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheral
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar
import kotlin.LazyThreadSafetyMode
import timber.log.Timber

/**
 *  FcProtocolPacket to model proxy.
 */
internal class PacketMessageParser : FcMessageHandler<FcMessageInfo> {

    /**
     * Created on the first sport packet and reused for every later parse. NONE mode adds no
     * locking around the creation.
     */
    private val calendar by lazy(LazyThreadSafetyMode.NONE) { GregorianCalendar() }

    override fun handleMessage(packet: FcProtocolPacket): FcMessageInfo? {
        // Both ids are narrowed to Byte so they can be compared with constants such as
        // 0x92.toByte(). Keys of 0x80 and above are negative as signed bytes, so comparing against
        // plain Int literals would not match them.
        val cmdId = packet.cmdId.toByte()
        val keyId = packet.keyId.toByte()
        when (cmdId) {
            0x02.toByte() -> {
                when (keyId) {
                    0x3C.toByte() -> return FcMessageInfo(
                        FcMessageType.FIND_PHONE
                    )
                    0x51.toByte() -> return FcMessageInfo(
                        FcMessageType.CONFIG_CHANGED
                    )
                    0x6D.toByte() -> return FcMessageInfo(
                        FcMessageType.ALARM_CHANGED
                    )
                    0x6E.toByte() -> return FcMessageInfo(
                        FcMessageType.SCHEDULE_CHANGED
                    )
                    0x78.toByte() -> return FcMessageInfo(
                        FcMessageType.MEDIA_SILENT_MODE
                    )
                    0x7C.toByte() -> return FcMessageInfo(
                        FcMessageType.STOP_FIND_PHONE
                    )
                    0x87.toByte() -> return FcMessageInfo(
                        FcMessageType.SOS
                    )
                    // The first payload byte picks the message: 1 gives MUSIC_STATE and 2 gives
                    // MUSIC_INFO. Any other value, or an empty or missing payload, ends in null.
                    0x92.toByte() -> {
                        val data = packet.keyData
                        if (data != null && data.isNotEmpty()) {
                            val type = data[0].toInt() and 0xFF
                            when (type) {
                                1 -> return FcMessageInfo(
                                    FcMessageType.MUSIC_STATE
                                )
                                2 -> return FcMessageInfo(
                                    FcMessageType.MUSIC_INFO
                                )
                            }
                        }
                    }
                    0x95.toByte() -> {
                        val data = packet.keyData
                        if (data != null && data.isNotEmpty()) {
                            var smsText: String? = null
                            try {
                                // Byte 0, read unsigned, is the text length in bytes. For example,
                                // [3,'a','b','c'] gives "abc". If the length runs past the
                                // payload, the String constructor throws, the error is logged, and
                                // no message is returned.
                                val size = data[0].toInt() and 0xFF
                                smsText = String(data, 1, size)
                            } catch (e: Exception) {
                                Timber.w(e)
                            }
                            // A length of 0 gives empty text, which also returns no message.
                            if (!smsText.isNullOrEmpty()) {
                                return FcMessageInfo(
                                    FcMessageType.TELEPHONY_HANG_UP_SMS,
                                    smsText
                                )
                            }
                        }
                    }
                    0x84.toByte() -> {
                        val data = packet.keyData
                        // Only a payload of exactly 6 bytes is accepted. Its hex form, with spaces
                        // replaced by colons, must pass checkBluetoothAddress. That check accepts
                        // only the 17-character colon-separated uppercase form, so any other
                        // result gives null.
                        if (data != null && data.size == 6) {
                            var mac = BytesUtil.bytes2HexStr(data)
                            mac = mac.replace(" ", ":")
                            if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                                return FcMessageInfo(
                                    FcMessageType.AUDIO_DEVICE_ADDRESS,
                                    mac
                                )
                            }
                        }
                    }
                    0x9C.toByte() -> return FcMessageInfo(
                        FcMessageType.ALI_AGENT_WAKE_UP
                    )
                    0xAA.toByte() -> return FcMessageInfo(
                        FcMessageType.REQUEST_PHOTOVOLTAIC_STATION
                    )
                    0xB1.toByte() -> return FcMessageInfo(
                        FcMessageType.REQUEST_CRICKET_MATCH
                    )
                    0xAC.toByte() -> return FcMessageInfo(
                        FcMessageType.REQUEST_GPS_LOCATION_INFO
                    )
                }
            }
            0x04.toByte() -> {
                when (keyId) {
                    0x20.toByte() -> return FcMessageInfo(
                        FcMessageType.TELEPHONY_HANG_UP
                    )
                }
            }
            0x07.toByte() -> {
                when (keyId) {
                    0x01.toByte() -> return FcMessageInfo(
                        FcMessageType.CAMERA_TAKE_PHOTO
                    )
                    0x04.toByte() -> return FcMessageInfo(
                        FcMessageType.CAMERA_WAKE_UP
                    )
                    0x05.toByte() -> return FcMessageInfo(
                        FcMessageType.CAMERA_EXIT
                    )
                    0x03.toByte() -> {
                        val data = packet.keyData
                        if (data != null && data.isNotEmpty()) {
                            // The status is read unsigned: 0 to 2 mean play/pause, 3 next, 4
                            // previous, 5 volume up and 6 volume down. Any other status, or an
                            // empty payload, returns null.
                            val status = data[0].toInt() and 0xFF
                            if (status == 0x03) {
                                return FcMessageInfo(
                                    FcMessageType.MEDIA_NEXT
                                )
                            } else if (status == 0x04) {
                                return FcMessageInfo(
                                    FcMessageType.MEDIA_PREVIOUS
                                )
                            } else if (status == 0x05) {
                                return FcMessageInfo(
                                    FcMessageType.MEDIA_VOLUME_UP
                                )
                            } else if (status == 0x06) {
                                return FcMessageInfo(
                                    FcMessageType.MEDIA_VOLUME_DOWN
                                )
                            } else if (status == 0x00 || status == 0x01 || status == 0x02) {
                                return FcMessageInfo(
                                    FcMessageType.MEDIA_PLAY_PAUSE
                                )
                            }
                        }
                    }
                    0x08.toByte() -> {
                        val data = packet.keyData
                        val peripheral = FcPeripheral.BLOOD_GLUCOSE_METER
                        // This is only answered when the first byte names the blood glucose meter.
                        // Byte 1 is the request type, read unsigned.
                        if (data != null && data.size >= 2 && data[0] == peripheral.type) {
                            val requestType = data[1].toInt() and 0xff
                            // Only the blood glucose meter is ever reported here. A request naming
                            // any other peripheral falls through to null.
                            val peripheralRequest = FcPeripheralRequest(
                                peripheral,
                                requestType
                            )
                            return FcMessageInfo(
                                FcMessageType.PERIPHERAL_REQUEST,
                                peripheralRequest
                            )
                        }
                    }
                }
            }
            0x05.toByte() -> {
                when (keyId) {
                    0x44.toByte() -> {
                        val data = packet.keyData
                        // At least 11 bytes are needed. Byte 2 is the status type and the time
                        // starts at offset 3. Bytes 0 and 1 are not read.
                        if (data != null && data.size >= (2 + 5 + 4)) {
                            val type = data[2].toInt() and 0xff
                            val time = AssistInfoPacketParser.parseTimeMillis(
                                data,
                                3,
                                calendar
                            )
                            return FcMessageInfo(
                                FcMessageType.SPORT_REAL_TIME_STATUS,
                                FcSportRealTimeStatus((time / 1000).toInt(), type)
                            )
                        }
                    }
                    0x46.toByte() -> {
                        val data = packet.keyData
                        // At least 13 bytes are needed. The time is read from offset 0, the step
                        // count is read with bytes2Int as 4 bytes from offset 4, and the heart
                        // rate is byte 12 read unsigned, so a raw -1 becomes 255.
                        if (data != null && data.size >= (5 + 4 + 4)) {
                            val time = AssistInfoPacketParser.parseTimeMillis(
                                data,
                                0,
                                calendar
                            )
                            val step = BytesUtil.bytes2Int(data, 4, 4, true)
                            val heartRate = data[12].toInt() and 0xFF
                            return FcMessageInfo(
                                FcMessageType.SPORT_REAL_TIME_DATA,
                                FcSportRealTimeData((time / 1000).toInt(), step, heartRate)
                            )
                        }
                    }
                }
            }
        }
        // Reached for every unmatched command and key pair, and for every matched key whose
        // payload checks failed.
        return null
    }
}
