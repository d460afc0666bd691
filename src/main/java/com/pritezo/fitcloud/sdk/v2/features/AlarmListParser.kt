/*
 * Turns a protocol packet into a list of alarms by passing the whole packet to
 * AssistInfoPacketParser.parseAlarms, with no checks of its own.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

class AlarmListParser : (FcProtocolPacket) -> List<FcAlarm> {
    override fun invoke(packet: FcProtocolPacket): List<FcAlarm> {
        return AssistInfoPacketParser.parseAlarms(packet)
    }
}
