/*
 * Splits a packet's key data into back-to-back 12-byte game records, each decoded by
 * AssistInfoPacketParser.parseGameData, and returns them in packet order; null key data yields an
 * empty list rather than an error.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

class GameDataListParser : (FcProtocolPacket) -> List<FcGameData> {
    override fun invoke(packet: FcProtocolPacket): List<FcGameData> {
        val keyData = packet.keyData
        val list = ArrayList<FcGameData>(3)
        keyData?.let {
            //single game data size:12 bytes
            val gameCapacity = 12
            var current = 0
            // One calendar is created per call and handed to every parseGameData call, so all
            // records of a packet reuse it.
            val calendar = GregorianCalendar()
            while (true) {
                // Records start at offset 0 and a tail shorter than 12 bytes is dropped: 30 bytes
                // give records at offsets 0 and 12, and the last 6 bytes are not read.
                if (current + gameCapacity > it.size) {
                    break
                }
                val data = AssistInfoPacketParser.parseGameData(it, current, calendar)
                list.add(data)
                current += gameCapacity
            }
        }
        return list
    }
}
