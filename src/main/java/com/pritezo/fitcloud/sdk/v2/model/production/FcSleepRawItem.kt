/*
 * Pairs a timestamp with one integer reading; equality compares both fields.
 */
package com.pritezo.fitcloud.sdk.v2.model.production

data class FcSleepRawItem(
    val timestamp: Long,
    val value: Int
)
