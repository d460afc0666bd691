package com.pritezo.fitcloud.sdk.v2.model.special.cricket

/**
 * A match not yet begun. matchTime is in milliseconds; team ids go on the wire as one byte each.
 */
open class FcCricketUpcomingMatch(
    val matchId: Long,
    val matchName: String,
    val matchTime: Long,
    val team1Id: Int,
    val team2Id: Int,
)
