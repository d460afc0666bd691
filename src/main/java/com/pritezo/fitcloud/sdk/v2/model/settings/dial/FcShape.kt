/*
 * Describes a screen outline, with a factory method for each of the two shape codes.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings.dial

/**
 * Screen shape in pixels. A circle's corner radius is half its width.
 */
data class FcShape(
    val shape: Int,
    val width: Int,
    val height: Int,
    val corners: Int,
) {
    companion object {
        const val SHAPE_RECTANGLE = 0
        const val SHAPE_CIRCLE = 1

        fun createRectangle(width: Int, height: Int, radius: Int): FcShape {
            return FcShape(SHAPE_RECTANGLE, width, height, radius)
        }

        fun createCircle(width: Int): FcShape {
            // Width 240 gives 240 x 240 with corners 120; an odd width 241 gives corners 120 by
            // integer division.
            return FcShape(SHAPE_CIRCLE, width, width, width / 2)
        }
    }
}
