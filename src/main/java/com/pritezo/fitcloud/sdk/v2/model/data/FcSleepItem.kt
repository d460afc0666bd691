/*
 * One sleep segment, given as a status code with start and end times, which the
 * ICalculateSleepItem getters pass to sleep calculation code.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

import com.pritezo.fitcloud.sdk.v2.utils.ICalculateSleepItem

/**
 * endTime is a var, so getCalculateEndTime returns its current value, not the constructor value.
 */
class FcSleepItem(
    val status: Int,
    val startTime: Long,
    var endTime: Long
) : ICalculateSleepItem {

    override fun getCalculateStatus(): Int = status

    override fun getCalculateStartTime(): Long = startTime

    override fun getCalculateEndTime(): Long = endTime

    companion object {
        const val STATUS_DEEP = 1
        const val STATUS_LIGHT = 2
        const val STATUS_SOBER = 3
    }
}
