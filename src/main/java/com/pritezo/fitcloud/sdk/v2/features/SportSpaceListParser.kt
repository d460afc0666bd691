/*
 * Reads a count byte followed by 3-byte sport entries, each a big-endian 2-byte type and a use
 * flag, and returns one FcSportSpace per entry in packet order. Empty key data or too few bytes
 * for the count throws FcFormatException; a zero count gives an empty list.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace

class SportSpaceListParser : (FcProtocolPacket) -> List<FcSportSpace> {
    override fun invoke(packet: FcProtocolPacket): List<FcSportSpace> {
        val keyData = packet.keyData
        if (keyData == null || keyData.size == 0) {
            throw FcFormatException(packet)
        }
        val sportNum = keyData[0].toInt() and 0xFF
        val list = ArrayList<FcSportSpace>(sportNum)
        if (sportNum > 0) {
            if (keyData.size < 1 + sportNum * 3) {
                throw FcFormatException(packet)
            }
            var pos: Int
            var type: Int
            var isUse: Boolean
            var id = 0
            // The flag byte is compared as a signed byte, so only 0x01 to 0x7F count as used.
            for (i in 0 until sportNum) {
                // 0 1 2  / 3 4 5   / 6 7 8
                pos = 3 * i
                //type capacity = (type[pos+1]<<8) + (type[pos+2])] (Big endian)
                type = BytesUtil.bytes2Int(keyData, pos + 1, 2, true)
                //type use status = (type[pos+3])]
                isUse = keyData[pos + 3] > 0
                // ids start at 0xD0 and advance only for used sports
                val spaceId = (0xD0 + id).toByte()
                // The id counter advances only after a used entry, so flags used, unused, used
                // give ids 0xD0, 0xD1, 0xD1: an unused entry shares the id the next entry will
                // get.
                if (isUse) {
                    id++
                }
                val sportSpaceInfo = FcSportSpace(type, isUse, spaceId)
                list.add(sportSpaceInfo)
            }
        }
        return list
    }
}
