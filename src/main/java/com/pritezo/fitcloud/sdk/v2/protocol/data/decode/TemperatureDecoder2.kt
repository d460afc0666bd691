/*
 * Decodes 8-byte temperature records into FcTemperatureData, reusing one GregorianCalendar to
 * parse each record's timestamp.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcTemperatureData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

class TemperatureDecoder2 : PacketDecoder<FcTemperatureData>() {

    /**
     * 数据包的大小 8 byte
     */
    override val itemSize: Int = 8

    private val calendar = GregorianCalendar()

    /**
     * 解析数据包
     */
    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        val offset = 0
        val timestamp = AssistInfoPacketParser.parseTimestamp(itemPacket, offset, calendar)
        // Records stamped later than collectTimestamp are dropped.
        if (timestamp > collectTimestamp) {
            return
        }
        // Wrist temperature comes from bytes 6–7, and body temperature from bytes 4–5. A wrist
        // value of zero or less means the record is dropped.
        val wristTemp = BytesUtil.bytes2Short(itemPacket, 6, 2, true)
        if (wristTemp <= 0) {
            return
        }
        val bodyTemp = BytesUtil.bytes2Short(itemPacket, 4, 2, true)

        // Raw values are in hundredths of a degree, so a raw 3650 becomes 36.5f.
        data.add(FcTemperatureData(timestamp, wristTemp / 100f, bodyTemp / 100f))
    }
}
