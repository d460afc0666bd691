/*
 * One exercise sample with duration, distance, calories, steps and heart rate.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcSportItem(
    val duration: Int,
    val distance: Float,
    val calories: Float,
    val steps: Int,
    val heartRate: Int
)
