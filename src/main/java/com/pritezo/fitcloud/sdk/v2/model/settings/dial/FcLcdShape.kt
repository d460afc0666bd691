package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * 屏幕形状和数据
 */
data class FcLcdShape(
    /**
     * 屏幕数据
     */
    val lcd: Int,
    /**
     * 屏幕形状
     */
    val shape: FcShape,
)
