/*
 * Sets the device clock to the phone's current time. The time is read when the packet is built,
 * not when the operation is created, and no reply packet is defined.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

class SetTimeOperation : FcAbsResponseOperation<Unit>() {

    override fun getSend(): FcProtocolPacket {
        return AssistInfoPacketParser.setTime(System.currentTimeMillis())
    }

    override fun getReceive(): FcProtocolPacket? {
        return null
    }
}
