package com.pritezo.fitcloud.sdk.v2.utils.palette

/**
 * colorIndexes holds one byte per pixel, width times height entries.
 */
class PaletteData(
    /**
     * Colors of the palette.
     */
    val palette: IntArray,

    /**
     * Each byte in colorIndexes is an index to the palette array.
     *
     * Image data are processed row by row from left to right and top to bottom.
     */
    val colorIndexes: ByteArray,
)
