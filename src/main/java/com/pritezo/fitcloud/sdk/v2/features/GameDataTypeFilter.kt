/*
 * Decodes 12-byte game records that follow a leading count byte and keeps only those whose type
 * equals the type given at construction. Null or empty key data throws FcFormatException, and a
 * zero count returns an empty list without reading further.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

class GameDataTypeFilter(val type: Int) : (FcProtocolPacket) -> List<FcGameData> {
    override fun invoke(packet: FcProtocolPacket): List<FcGameData> {
        val keyData = packet.keyData
        if (keyData == null || keyData.size == 0) {
            throw FcFormatException(packet)
        }
        val dataSize = keyData[0].toInt() and 0xFF
        if (dataSize <= 0) {
            return emptyList()
        }
        val list = ArrayList<FcGameData>(dataSize)
        //single game data size:12 bytes
        val gameCapacity = 12
        // Records start at offset 1, just after the count byte.
        var current = 1
        val calendar = GregorianCalendar()
        while (true) {
            // The count only sizes the list and decides the zero case; the loop itself runs until
            // fewer than 12 bytes remain, so with 25 bytes it reads records at offsets 1 and 13
            // whatever the count says.
            if (current + gameCapacity > keyData.size) {
                break
            }
            val data = AssistInfoPacketParser.parseGameData(keyData, current, calendar)
            if (data.type == type) {
                list.add(data)
            }
            current += gameCapacity
        }
        return list
    }
}
