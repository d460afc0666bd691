package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Blood oxygen data (percent)
 */
class FcOxygenData(
    timestamp: Long,
    val oxygen: Int
) : FcTimestampData(timestamp)
