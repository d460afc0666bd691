package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Temperature data in degrees Celsius
 */
class FcTemperatureData(
    timestamp: Long,
    val wrist: Float,
    val body: Float
) : FcTimestampData(timestamp)
