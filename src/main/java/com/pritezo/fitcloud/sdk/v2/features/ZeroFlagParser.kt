package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object ZeroFlagParser : (FcProtocolPacket) -> Boolean {
    override fun invoke(it: FcProtocolPacket): Boolean {
        val data = it.keyData
        if (data.isNullOrEmpty()) throw FcFormatException(it)
        // True only when the first byte is zero; later bytes are ignored.
        return data[0].toInt() == 0
    }
}
