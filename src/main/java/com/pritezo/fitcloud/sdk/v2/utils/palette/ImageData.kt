package com.pritezo.fitcloud.sdk.v2.utils.palette

/**
 * All frames share width by height; frameDelay falls back to 20.
 */
class ImageData(
    /**
     * Frame width.
     */
    val width: Int,

    /**
     * Frame height.
     */
    val height: Int,

    /**
     * One or more frames.
     */
    val palettes: List<PaletteData>,

    /**
     * Delay of each frame.
     */
    val frameDelay: Int = 20,
) {
    val frameCount get() = palettes.size
}
