/*
 * Stores one respiratory rate record per 5-minute slot, stamped with the slot time; a zero byte
 * yields nothing.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcRespiratoryRateData

/**
 * Periodic items of one byte: respiratory rate; 0 means no measurement and is skipped.
 */
class RespiratoryRateDecoder : PacketDecoder<FcRespiratoryRateData>() {

    override val itemSize: Int = 1

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // Read unsigned so the value stays in 0..255.
        val value = itemPacket[0].toInt() and 0xFF
        if (value > 0) data.add(FcRespiratoryRateData(itemTimestamp, value))
    }
}
