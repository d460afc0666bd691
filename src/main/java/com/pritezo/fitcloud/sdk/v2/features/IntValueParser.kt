/*
 * Reads a flag byte and a value byte: a zero flag gives 0, otherwise the second byte is returned
 * signed, so 0xFF gives -1.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

class IntValueParser : (FcProtocolPacket) -> Int {
    override fun invoke(packet: FcProtocolPacket): Int {
        val keyData = packet.keyData
        if (keyData == null || keyData.size < 2) {
            throw FcFormatException(packet)
        }
        return if (keyData[0].toInt() == 0) {
            0
        } else {
            keyData[1].toInt()
        }
    }
}
