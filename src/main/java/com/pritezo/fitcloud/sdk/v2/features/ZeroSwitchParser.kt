/*
 * Compares the first payload byte directly with zero, giving true for 0 and false otherwise. A
 * null or empty payload throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object ZeroSwitchParser : (FcProtocolPacket) -> Boolean {
    override fun invoke(packet: FcProtocolPacket): Boolean {
        val data = packet.keyData
        if (data.isNullOrEmpty()) throw FcFormatException(packet)
        return data[0] == 0.toByte()
    }
}
