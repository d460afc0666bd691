package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Game data
 */
class FcGameData(
    timestamp: Long,
    val type: Int,
    val duration: Int,
    val score: Int,
    val level: Int
) : FcTimestampData(timestamp)
