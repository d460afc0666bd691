package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * The device's UI set (reply 2,0x44): its UI mode and two 16-bit version numbers; [v] is 0 when
 * the device does not send it.
 */
data class FcUiInfo(
    val uiMode: Int,
    val h: Int,
    val v: Int = 0,
)
