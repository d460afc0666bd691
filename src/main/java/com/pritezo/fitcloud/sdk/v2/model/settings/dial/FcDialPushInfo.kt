package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * What a dial push needs to know: the screen (lcd id and, when it could be read, its shape), the
 * version of the dial tool the watch accepts, and its dial spaces.
 */
data class FcDialPushInfo(
    val lcd: Int,
    val toolVersion: Int,
    val shape: FcShape?,
    val dialSpaces: List<FcDialSpace>,
)
