/*
 * Reads a count byte followed by that many 5-byte game space entries and returns one FcGameSpace
 * per entry, in packet order. Empty key data throws, a zero count returns an empty list, and key
 * data shorter than 1 + count × 5 bytes throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace

class GameSpaceListParser : (FcProtocolPacket) -> List<FcGameSpace> {
    override fun invoke(packet: FcProtocolPacket): List<FcGameSpace> {
        val keyData = packet.keyData
        if (keyData == null || keyData.size == 0) {
            throw FcFormatException(packet)
        }
        val gameNum = keyData[0].toInt() and 0xFF
        if (gameNum <= 0) {
            return emptyList()
        }
        // For 2 games at least 11 bytes are needed: 1 count byte plus two 5-byte entries; any
        // extra bytes are ignored.
        if (keyData.size < 1 + gameNum * 5) {
            throw FcFormatException(packet)
        }

        val list = ArrayList<FcGameSpace>(gameNum)
        var pos = 1
        var id: Byte
        // Each entry's id comes from its index rather than from the packet: entry 0 gets 0xC0,
        // entry 2 gets 0xC2.
        for (i in 0 until gameNum) {
            //bytes[pos]  is game type
            val type = keyData[pos].toInt() and 0xFF
            //bytes[pos+1 ~ pos+3] is game id
            val gameId = BytesUtil.bytes2Int(keyData, pos + 1, 3, true)
            // ids start at 0xC0
            id = (0xC0 + i).toByte()
            // Skips the type byte and the 3-byte game id to land on the block count byte.
            pos += 4
            //bytes[pos] is the number of 32-byte blocks
            val blockCount = keyData[pos].toInt() and 0xFF
            pos += 1
            // Capacity is in bytes: a block count of 4 gives 128.
            val capacity = blockCount * 32
            val gameSpaceInfo = FcGameSpace(type, gameId, id, capacity)
            list.add(gameSpaceInfo)
        }

        return list
    }
}
