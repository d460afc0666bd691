package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * Today's weather: a weather code of the watch's table and temperatures in whole degrees Celsius
 * (-128..127).
 */
data class FcWeatherToday(
    val weatherCode: Int,
    val lowTemperature: Int,
    val highTemperature: Int,
    val currentTemperature: Int,
)
