/*
 * Holds a game type's ranking, limited to 0 to 255, with a trend value that the Trend IntDef
 * limits to DOWN, UNCHANGED or UP.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings.game

import androidx.annotation.IntDef
import androidx.annotation.IntRange

/**
 * @property ranking valid range [0, 255]
 */
data class FcGameRankingTrend(val gameType: Int, @IntRange(from = 0, to = 0xff) val ranking: Int, @Trend val trend: Int) {
    /**
     * Binary retention keeps this IntDef in compiled classes for lint checks on callers, but not
     * for runtime reflection.
     */
    @IntDef(Trend.DOWN, Trend.UNCHANGED, Trend.UP)
    @Retention(AnnotationRetention.BINARY)
    annotation class Trend {
        companion object {
            const val DOWN = 0
            const val UNCHANGED = 1
            const val UP = 2
        }
    }
}
