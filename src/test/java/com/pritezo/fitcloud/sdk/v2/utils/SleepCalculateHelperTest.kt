package com.pritezo.fitcloud.sdk.v2.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepCalculateHelperTest {

    private class Item(val status: Int, val start: Long, val end: Long) : ICalculateSleepItem {
        override fun getCalculateStatus() = status
        override fun getCalculateStartTime() = start
        override fun getCalculateEndTime() = end
    }

    @Test
    fun sumsDeepLightAndAwakeBetweenSleepOfANight() {
        val t = 1_700_000_000_000L
        val min = 60_000L
        val night = mutableListOf(
            Item(3, t, t + 10 * min), // awake before falling asleep: not counted
            Item(2, t + 10 * min, t + 40 * min),
            Item(3, t + 40 * min, t + 45 * min),
            Item(1, t + 45 * min, t + 105 * min),
            Item(1, t + 105 * min, t + 105 * min), // empty item: removed from the list
            Item(2, t + 105 * min, t + 125 * min + 1999),
            Item(3, t + 125 * min, t + 140 * min), // awake after the last sleep: not counted
        )
        assertArrayEquals(intArrayOf(3600, 3001, 300), SleepCalculateHelper.calculateDuration(night))
        assertEquals(6, night.size)
        assertArrayEquals(intArrayOf(0, 0, 0), SleepCalculateHelper.calculateDuration(mutableListOf<Item>()))
    }
}
