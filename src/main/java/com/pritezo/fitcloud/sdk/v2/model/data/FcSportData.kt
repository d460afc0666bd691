package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Exercise monitoring data
 */
class FcSportData(
    timestamp: Long,
    val type: Int,
    val duration: Int,
    val distance: Float,
    val calories: Float,
    val steps: Int,
    val items: List<FcSportItem>? = null,
    val sportId: String?,
) : FcTimestampData(timestamp)
