package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Today's totals. timestamp is the phone time of the sync; distance in meters, calories in
 * calories, sleep in minutes.
 */
class FcTodayTotalData(
    timestamp: Long,
    val step: Int,
    val distance: Int,
    val calories: Int,
    val deepSleep: Int,
    val lightSleep: Int,
    val soberSleep: Int,
    val heartRate: Int,
    val sbp: Int,
    val dbp: Int
) : FcTimestampData(timestamp)
