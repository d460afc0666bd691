package com.pritezo.fitcloud.sdk.v2.model.settings.gps

/**
 * GPS location info.
 * @param lng lng
 * @param lat lat
 */
data class FcGpsLocationInfo(
    val lng: Double,
    val lat: Double
)
