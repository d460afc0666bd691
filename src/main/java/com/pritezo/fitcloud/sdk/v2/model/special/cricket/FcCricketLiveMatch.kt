/*
 * Extends a match result with live-play state: the innings number, two batsmen, the current
 * bowler, and the current and required run rates. Each field starts at zero or null. Each setter
 * replaces its whole group at once, and the setters can be called in any order.
 */
package com.pritezo.fitcloud.sdk.v2.model.special.cricket

/**
 * All five identity values go to the parent unchanged, so a live match also carries both team
 * score sets.
 */
open class FcCricketLiveMatch(matchId: Long, matchName: String, matchTime: Long, team1Id: Int, team2Id: Int)
    : FcCricketMatchResult(matchId, matchName, matchTime, team1Id, team2Id) {

    var innings = 0
    var batsman1Name: String? = null
    var batsman1Runs = 0
    var batsman1Balls = 0
    var batsman2Name: String? = null
    var batsman2Runs = 0
    var batsman2Balls = 0
    var bowlerName: String? = null
    /**
     * Overs and balls are kept as two separate counts, exactly as passed, with no conversion or
     * range check.
     */
    var bowlerOvers = 0
    var bowlerBalls = 0
    var bowlerRuns = 0
    var bowlerWickets = 0
    var crr = 0f
    var rrr = 0f

    /**
     * The name stays null until this setter runs. The setter takes a non-null name, so it cannot
     * clear the name again.
     */
    fun setBatsman1Data(name: String, runs: Int, balls: Int) {
        this.batsman1Name = name
        this.batsman1Runs = runs
        this.batsman1Balls = balls
    }

    fun setBatsman2Data(name: String, runs: Int, balls: Int) {
        this.batsman2Name = name
        this.batsman2Runs = runs
        this.batsman2Balls = balls
    }

    fun setBowlerData(name: String, overs: Int, balls: Int, runs: Int, wickets: Int) {
        this.bowlerName = name
        this.bowlerOvers = overs
        this.bowlerBalls = balls
        this.bowlerRuns = runs
        this.bowlerWickets = wickets
    }

    fun setInningsData(innings: Int, crr: Float, rrr: Float) {
        this.innings = innings
        this.crr = crr
        this.rrr = rrr
    }
}
