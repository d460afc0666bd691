package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Heart rate data
 */
class FcHeartRateData(
    timestamp: Long,
    val heartRate: Int
) : FcTimestampData(timestamp)
