package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Base of the synced data models; timestamp in milliseconds.
 */
open class FcTimestampData(val timestamp: Long)
