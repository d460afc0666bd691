package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Real-time exercise status
 */
data class FcSportRealTimeStatus(
    /**
     * Identifier of exercise time
     */
    val sportTimeId: Int,
    /**
     * Exercise state as the device reports it
     */
    val status: Int
)
