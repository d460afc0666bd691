/*
 * Turns a reply into true when its first payload byte is 0 and false for any other value. A null
 * or empty payload throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object ZeroFlagParser : (FcProtocolPacket) -> Boolean {
    override fun invoke(packet: FcProtocolPacket): Boolean {
        val data = packet.keyData
        if (data.isNullOrEmpty()) throw FcFormatException(packet)
        return data[0].toInt() == 0
    }
}
