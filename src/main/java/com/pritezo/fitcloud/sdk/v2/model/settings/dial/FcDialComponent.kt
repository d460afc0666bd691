package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * One component of a dial: its position and the styles it offers, with the one in use.
 */
data class FcDialComponent(
    val position: Int,
    val styleCount: Int,
    val styleCurrent: Int,
)
