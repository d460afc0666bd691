/*
 * Reads a count byte followed by that many single-byte values, each returned as an unsigned Int
 * from 0 to 255; empty key data throws FcFormatException and a zero count gives an empty array.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

class IntArrayParser : (FcProtocolPacket) -> IntArray {
    override fun invoke(packet: FcProtocolPacket): IntArray {
        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }

        val count = keyData[0].toInt() and 0xFF

        val result: IntArray
        if (count <= 0) {
            result = intArrayOf()
        } else {
            // Bytes past count + 1 are ignored; with count 3, four bytes suffice and a fifth is
            // not read.
            if (keyData.size < count + 1) {
                throw FcFormatException(packet)
            }
            result = IntArray(count) { keyData[it + 1].toInt() and 0xFF }
        }
        return result
    }
}
