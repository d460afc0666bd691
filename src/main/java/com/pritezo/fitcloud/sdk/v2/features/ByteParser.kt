/*
 * Returns the first key-data byte of a packet as a raw signed Byte, throwing FcFormatException
 * when key data is null or empty.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

class ByteParser : (FcProtocolPacket) -> Byte {
    override fun invoke(packet: FcProtocolPacket): Byte {
        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }
        return keyData[0]
    }
}
