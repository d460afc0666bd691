/*
 * Holds one set of health readings; as a data class it gets value equality and copy().
 */
package com.pritezo.fitcloud.sdk.v2.model.data

data class FcHealthDataResult(
    val heartRate: Int,
    val oxygen: Int,
    val diastolicPressure: Int,
    val systolicPressure: Int,
    val respiratoryRate: Int,
    val temperatureWrist: Float,
    val temperatureBody: Float,
    val pressure: Int
)
