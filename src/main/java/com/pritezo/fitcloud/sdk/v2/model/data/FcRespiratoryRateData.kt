package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Respiratory rate data
 */
class FcRespiratoryRateData(
    timestamp: Long,
    val rate: Int
) : FcTimestampData(timestamp)
