package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Pressure (stress) data
 */
class FcPressureData(
    timestamp: Long,
    val pressure: Int
) : FcTimestampData(timestamp)
