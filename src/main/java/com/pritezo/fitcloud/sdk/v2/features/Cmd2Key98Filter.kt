/*
 * Matches only packets whose cmdId is 2 and whose keyId is -98.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

class Cmd2Key98Filter : (FcProtocolPacket) -> Boolean {
    override fun invoke(packet: FcProtocolPacket): Boolean {
        return packet.cmdId == 2 && packet.keyId == -98
    }
}
