package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Step monitoring data
 */
class FcStepData(
    timestamp: Long,
    val step: Int,
    val distance: Float,
    val calories: Float
) : FcTimestampData(timestamp)
