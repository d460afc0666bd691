/*
 * Reads the first payload byte as an unsigned value from 0 to 255, so byte -1 becomes 255. A null
 * or empty payload throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object UnsignedByteDecoder : (FcProtocolPacket) -> Int {

    override fun invoke(packet: FcProtocolPacket): Int {
        val data = packet.keyData
        if (data.isNullOrEmpty()) {
            throw FcFormatException(packet)
        }
        return data[0].toInt() and 0xFF
    }
}
