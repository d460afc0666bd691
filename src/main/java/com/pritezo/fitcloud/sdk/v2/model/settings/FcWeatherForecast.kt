package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * One day of forecast, from tomorrow on; codes and degrees as in [FcWeatherToday].
 */
data class FcWeatherForecast(
    val weatherCode: Int,
    val lowTemperature: Int,
    val highTemperature: Int,
)
