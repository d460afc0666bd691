package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * GPS data
 */
class FcGpsData(
    timestamp: Long,
    val sportId: String,
    val items: List<FcGpsItem>
) : FcTimestampData(timestamp)
