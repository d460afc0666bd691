/*
 * Stores one game record per 12-byte item, parsed from the item's own bytes; the slot timestamp is
 * unused.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.util.GregorianCalendar

/**
 * Items are the 12-byte game records the device also sends on request.
 */
class GameDecoder : PacketDecoder<FcGameData>() {

    override val itemSize: Int = 12

    /**
     * One calendar reused for every item instead of a new one per parse.
     */
    private val calendar = GregorianCalendar()

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        data.add(AssistInfoPacketParser.parseGameData(itemPacket, 0, calendar))
    }
}
