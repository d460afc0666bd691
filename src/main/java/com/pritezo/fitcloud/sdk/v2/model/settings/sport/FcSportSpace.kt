package com.pritezo.fitcloud.sdk.v2.model.settings.sport

/**
 * One sport UI space on the device (reply 2,0x83): the sport type, whether the space is in use and
 * the space id used to push to it (from 0xD0).
 */
data class FcSportSpace(
    val type: Int,
    val isUse: Boolean,
    val id: Byte,
)
