/*
 * Turns a protocol packet into an exercise goal by passing the whole packet to
 * AssistInfoPacketParser.parseExerciseGoal, with no checks of its own.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

class ExerciseGoalParser : (FcProtocolPacket) -> FcExerciseGoal {
    override fun invoke(packet: FcProtocolPacket): FcExerciseGoal {
        return AssistInfoPacketParser.parseExerciseGoal(packet)
    }
}
