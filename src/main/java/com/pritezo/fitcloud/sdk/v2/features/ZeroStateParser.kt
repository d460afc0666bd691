package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object ZeroStateParser : (FcProtocolPacket) -> Boolean {
    override fun invoke(it: FcProtocolPacket): Boolean {
        val data = it.keyData
        // Null or empty key data is a format error, never false.
        if (data.isNullOrEmpty()) throw FcFormatException(it)
        return data[0].toInt() == 0
    }
}
