/*
 * Reads a big-endian 2-byte count followed by that many big-endian 2-byte values, returned as an
 * IntArray; fewer than 2 bytes, or too few for the count, throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil

class ShortArrayParser : (FcProtocolPacket) -> IntArray {
    override fun invoke(packet: FcProtocolPacket): IntArray {
        val keyData = packet.keyData
        if (keyData == null || keyData.size < 2) {
            throw FcFormatException(packet)
        }

        // count is the first two bytes (big endian)
        val count = BytesUtil.bytes2Int(keyData, 0, 2, true)

        val result = IntArray(count)
        if (count > 0) {
            // Count 3 needs 8 bytes: 2 for the count and 6 for values, read from offsets 2, 4 and
            // 6.
            if (keyData.size < (count + 1) * 2) {
                throw FcFormatException(packet)
            }
            for (i in 0 until count) {
                result[i] = BytesUtil.bytes2Int(keyData, (i + 1) * 2, 2, true)
            }
        }
        return result
    }
}
