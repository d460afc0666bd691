/*
 * Adds a score for each team (runs, wickets, overs and balls) to an upcoming match's identity
 * fields. The live-match class builds on this. All eight counters default to zero.
 */
package com.pritezo.fitcloud.sdk.v2.model.special.cricket

open class FcCricketMatchResult(matchId: Long, matchName: String, matchTime: Long, team1Id: Int, team2Id: Int)
    : FcCricketUpcomingMatch(matchId, matchName, matchTime, team1Id, team2Id) {

    var team1Runs = 0
    var team1Wickets = 0
    var team1Overs = 0
    var team1Balls = 0
    var team2Runs = 0
    var team2Wickets = 0
    var team2Overs = 0
    var team2Balls = 0

    /**
     * Overwrites all four of team 1's counters together and does not validate them, so balls are
     * not folded into overs.
     */
    fun setTeam1Data(runs: Int, wickets: Int, overs: Int, balls: Int) {
        this.team1Runs = runs
        this.team1Wickets = wickets
        this.team1Overs = overs
        this.team1Balls = balls
    }

    fun setTeam2Data(runs: Int, wickets: Int, overs: Int, balls: Int) {
        this.team2Runs = runs
        this.team2Wickets = wickets
        this.team2Overs = overs
        this.team2Balls = balls
    }
}
