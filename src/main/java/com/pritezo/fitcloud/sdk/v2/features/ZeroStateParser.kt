/*
 * Yields true only when the first payload byte equals 0 and false otherwise. A missing or empty
 * payload raises FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object ZeroStateParser : (FcProtocolPacket) -> Boolean {
    override fun invoke(packet: FcProtocolPacket): Boolean {
        val data = packet.keyData
        if (data.isNullOrEmpty()) throw FcFormatException(packet)
        return data[0].toInt() == 0
    }
}
