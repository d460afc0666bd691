package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Sleep monitoring data
 */
class FcSleepData(
    timestamp: Long,
    val items: List<FcSleepItem>,
) : FcTimestampData(timestamp)
