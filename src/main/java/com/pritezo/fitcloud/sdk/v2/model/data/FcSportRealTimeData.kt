package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Real-time exercise data
 */
data class FcSportRealTimeData(
    /**
     * Identifier of exercise time
     *
     * @see FcSportRealTimeType
     */
    val sportTimeId: Int,
    /**
     * Motion steps
     */
    val step: Int,
    /**
     * Heart rate
     */
    val heartRate: Int
)
