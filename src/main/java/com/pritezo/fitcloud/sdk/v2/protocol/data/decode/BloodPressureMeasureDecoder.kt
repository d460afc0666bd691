/*
 * Stores one record per measured blood pressure item, timed by the item's own 4-byte time; the
 * pressure width is fixed per instance by airPump.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcBloodPressureMeasureData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

/**
 * Measured items: 4-byte time, systolic, diastolic, heart rate, one byte each (7 bytes); with an
 * air pump the two pressures are u16 BE (9 bytes).
 */
class BloodPressureMeasureDecoder(airPump: Boolean) : PacketDecoder<FcBloodPressureMeasureData>() {

    /**
     * Width of each pressure field: 2 bytes with airPump, 1 without.
     */
    private val len = if (airPump) 2 else 1

    /**
     * 5 + 2 * 1 = 7 bytes, or 5 + 2 * 2 = 9 with airPump.
     */
    override val itemSize: Int = 5 + 2 * len

    private val calendar = GregorianCalendar()

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // With airPump, systolic is bytes 4..5, diastolic 6..7 and heart rate byte 8; the runner's
        // slot timestamp is ignored.
        data.add(FcBloodPressureMeasureData(AssistInfoPacketParser.parseTimestamp(itemPacket, 0, calendar),
                BytesUtil.bytes2Int(itemPacket, 4, len, true), BytesUtil.bytes2Int(itemPacket, 4 + len, len, true),
                itemPacket[4 + 2 * len].toInt() and 0xFF))
    }
}
