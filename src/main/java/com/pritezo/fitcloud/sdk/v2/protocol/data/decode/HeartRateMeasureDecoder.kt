/*
 * Stores one heart rate record per measured item, timed by the item's own 4-byte time rather than
 * the slot time.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcHeartRateData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

/**
 * Measured items of 5 bytes: 4-byte time, heart rate.
 */
class HeartRateMeasureDecoder : PacketDecoder<FcHeartRateData>() {

    override val itemSize: Int = 5

    private val calendar = GregorianCalendar()

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // Byte 4 is read unsigned; the runner's slot timestamp is ignored.
        data.add(FcHeartRateData(AssistInfoPacketParser.parseTimestamp(itemPacket, 0, calendar),
                itemPacket[4].toInt() and 0xFF))
    }
}
