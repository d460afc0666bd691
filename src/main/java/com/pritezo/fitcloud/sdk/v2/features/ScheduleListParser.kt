/*
 * Turns a protocol packet into a list of schedules by passing it whole to
 * AssistInfoPacketParser.parseSchedules, with no checks here.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

class ScheduleListParser : (FcProtocolPacket) -> List<FcSchedule> {
    override fun invoke(packet: FcProtocolPacket): List<FcSchedule> {
        return AssistInfoPacketParser.parseSchedules(packet)
    }
}
