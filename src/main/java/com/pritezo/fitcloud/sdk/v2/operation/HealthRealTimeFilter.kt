/*
 * Accepts only packets with cmdId 5 and keyId 36, the packets HealthRealTimeOperation parses into
 * results.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

internal object HealthRealTimeFilter : (FcProtocolPacket) -> Boolean {

    override fun invoke(packet: FcProtocolPacket): Boolean {
        return packet.cmdId == 5 && packet.keyId == 36
    }
}
