package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Blood pressure measurement data
 */
class FcBloodPressureMeasureData(
    timestamp: Long,
    val sbp: Int,
    val dbp: Int,
    val heartRate: Int
) : FcTimestampData(timestamp)
