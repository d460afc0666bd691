/*
 * Checks SleepCalculateHelper.calculateDuration on one night of items: the order of the result,
 * the cutting of fractional seconds, the removal of empty items from the list it is passed, and an
 * empty night.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem.Companion.STATUS_DEEP
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem.Companion.STATUS_LIGHT
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem.Companion.STATUS_SOBER
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepCalculateHelperTest {

    @Test
    fun sumsDeepLightAndAwakeBetweenSleepOfANight() {
        // An arbitrary epoch time in milliseconds; only the differences between items matter.
        val t = 1_700_000_000_000L
        val min = 60_000L
        val night = mutableListOf(
            FcSleepItem(STATUS_SOBER, t, t + 10 * min), // awake before falling asleep: not counted
            FcSleepItem(STATUS_LIGHT, t + 10 * min, t + 40 * min),
            FcSleepItem(STATUS_SOBER, t + 40 * min, t + 45 * min),
            FcSleepItem(STATUS_DEEP, t + 45 * min, t + 105 * min),
            FcSleepItem(STATUS_DEEP, t + 105 * min, t + 105 * min), // empty item: removed from the list
            FcSleepItem(STATUS_LIGHT, t + 105 * min, t + 125 * min + 1999),
            FcSleepItem(STATUS_SOBER, t + 125 * min + 1999, t + 140 * min), // awake after the last sleep: not counted
        )
        // Deep 60 min = 3600 s; light 30 min plus 20 min 1.999 s = 3001.999 s, cut to 3001 rather
        // than rounded; awake is only the 5-minute gap between sleep, 300 s.
        assertArrayEquals(intArrayOf(3600, 3001, 300), SleepCalculateHelper.calculateDuration(night))
        // Seven items went in and six are left: the call removes the empty item from the list it
        // is given.
        assertEquals(6, night.size)
        assertArrayEquals(intArrayOf(0, 0, 0), SleepCalculateHelper.calculateDuration(mutableListOf<FcSleepItem>()))
    }
}
