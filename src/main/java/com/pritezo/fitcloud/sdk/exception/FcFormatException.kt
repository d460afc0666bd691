package com.pritezo.fitcloud.sdk.exception

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil

/**
 * A packet from the device that does not have the expected form.
 */
class FcFormatException(packet: FcProtocolPacket) : FcException(
    "bad packet cmd=${packet.cmdId} key=${packet.keyId} data=[" +
            (packet.keyData?.let { BytesUtil.bytes2HexStr(it) } ?: "") + "]"
)
