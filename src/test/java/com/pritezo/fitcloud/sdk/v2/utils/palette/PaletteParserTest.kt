/*
 * Runs PaletteParser on a still PNG and a two-frame GIF, each made of 8×8 red and blue halves
 * scaled to 4×4. It checks the size, frame count, delay and palette length, and each pixel read
 * back through its frame's palette; an unreadable file must be refused.
 */
package com.pritezo.fitcloud.sdk.v2.utils.palette

import android.graphics.Color
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.TestImages
import com.pritezo.fitcloud.sdk.v2.utils.TestImages.BLUE
import com.pritezo.fitcloud.sdk.v2.utils.TestImages.RED
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import android.net.Uri

// Real pixels: the legacy graphics mode gives scaled bitmaps without pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PaletteParserTest {
    private val context = RuntimeEnvironment.getApplication()
    private val shape = FcShape(0, 8, 8, 0) // 4x4 at the default scale 0.5

    /** The colour of each pixel, read through the palette, as [r] or [b]. */
    private fun ImageData.pixels(frame: Int) = palettes[frame].let { p ->
        p.colorIndexes.map { p.palette[it.toInt() and 0xFF] }.joinToString("") {
            // The mask 0xFF turns a signed index byte into 0..255. Full red and blue are expected
            // to come back as 248, which is 255 with its low three bits cleared.
            when (it) { Color.rgb(248, 0, 0) -> "r"; Color.rgb(0, 0, 248) -> "b"; else -> "?" }
        }
    }

    @Test
    fun parsesBitmapAndGifIntoPalettesAndRejectsAnUnreadableImage() {
        val bitmap = PaletteParser.parse(context, TestImages.png(TestImages.image(8, RED, BLUE)), shape)
        assertEquals(listOf(4, 4, 1, 20), listOf(bitmap.width, bitmap.height, bitmap.frameCount, bitmap.frameDelay))
        assertEquals(16, bitmap.palettes[0].palette.size) // 2 colours, padded to 16
        assertEquals("rrbb".repeat(4), bitmap.pixels(0))

        val gif = PaletteParser.parse(context, TestImages.gif(10, TestImages.image(8, RED, RED), TestImages.image(8, RED, BLUE)), shape)
        // The GIF's 10 hundredths of a second come back as 100.
        assertEquals(listOf(4, 4, 2, 100), listOf(gif.width, gif.height, gif.frameCount, gif.frameDelay))
        // Each frame has its own palette and indexes: frame 0 is all red, and frame 1 is split
        // like the PNG.
        assertEquals("r".repeat(16), gif.pixels(0))
        assertEquals("rrbb".repeat(4), gif.pixels(1))

        val junk = File.createTempFile("junk", ".png").apply { deleteOnExit(); writeText("not an image") }
        // Text saved as .png cannot be decoded, and the parser reports that as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PaletteParser.parse(context, Uri.fromFile(junk), shape) }
    }
}
