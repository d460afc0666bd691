package com.pritezo.fitcloud.sdk.v2.model.production

/**
 * Production check values: battery voltage in mV and the ids of the heart-rate and G-sensor
 * chips.
 */
data class FcAssistInfo(
    val batteryVoltage: Int,
    val heartRateSensorId: Int,
    val gSensorId: Int,
)
