package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Real-time blood pressure
 */
class FcBloodPressureData(
    timestamp: Long,
    val sbp: Int,
    val dbp: Int
) : FcTimestampData(timestamp)
