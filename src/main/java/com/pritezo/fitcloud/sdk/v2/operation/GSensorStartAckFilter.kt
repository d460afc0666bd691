/*
 * Accepts only packets with cmdId 5 and keyId 51, the reply GSensorStartOperation waits for.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object GSensorStartAckFilter : (FcProtocolPacket) -> Boolean {

    override fun invoke(packet: FcProtocolPacket): Boolean {
        return packet.cmdId == 5 && packet.keyId == 51
    }
}
