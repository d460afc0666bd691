package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * A daily habit reminder: its time, the weekdays it repeats on ([FcRepeatFlag] bits) and a name
 * (cut to 64 UTF-8 bytes on the wire). The watch keys habits by id.
 */
data class FcHabit(
    val id: Int,
    val name: String,
    val hour: Int,
    val minute: Int,
    val repeat: Int,
    val isEnabled: Boolean,
)
