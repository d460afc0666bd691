/*
 * Builds a logo upgrade file from a one-frame PNG boot image and a two-frame GIF shutdown image,
 * then checks its bytes at fixed offsets: the patched shared header, the container header and
 * index, and the row tables, palettes and pixel rows of two frames. A writer given no image at all
 * must be refused.
 */
package com.pritezo.fitcloud.sdk.v2.utils.logo

import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.TestImages
import com.pritezo.fitcloud.sdk.v2.utils.TestImages.BLUE
import com.pritezo.fitcloud.sdk.v2.utils.TestImages.RED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// Real pixels: the legacy graphics mode gives scaled bitmaps without pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LogoWriterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val shape = FcShape(0, 8, 8, 0) // images become 4x4

    @Test
    fun writesBootAndShutdownLogosIntoAnUpgradeFileAndNeedsAnImage() {
        val boot = TestImages.png(TestImages.image(8, RED, BLUE)) // 1 frame
        val shutdown = TestImages.gif(10, TestImages.image(8, RED, RED), TestImages.image(8, RED, BLUE)) // 2 frames, 100 ms
        // The result of execute is read whole once, and every check below works on these bytes.
        val bytes = LogoWriter(context, shape, boot, shutdown, null).execute(null).readBytes()
        fun hex(from: Int, length: Int) = bytes.copyOfRange(from, from + length).joinToString(" ") { "%02X".format(it) }

        // header.bin (1536 bytes), then the logo container: 32-byte header, 3 index entries, 3 frames, end mark
        assertEquals(1536 + 336, bytes.size)
        // The container is 336 bytes, so the file is 1872; 336 + 1024 = 1360 = 0x550, stored
        // little-endian.
        assertEquals("50 05 00 00", hex(50, 4)) // container + 1024
        assertEquals("BF 27", hex(61, 2)) // logo upgrade type
        // 336 = 0x150.
        assertEquals("50 01 00 00", hex(520, 4)) // container length
        val c = 1536
        // "TBUI", version 1, end mark at 332, index at 32, 1 boot + 2 shutdown frames, delay 100/20, data at 68
        assertEquals("54 42 55 49 01 00 00 00 00 00 00 00 4C 01 00 00 20 00 00 00 01 02 05 00 44 00 00 00 00 00 00 00", hex(c, 32))
        // The second 12-byte index entry sits at 32 + 12 = 44; frame data starts at 32 + 3 × 12 =
        // 68, after all three entries.
        assertEquals("01 00 08 03 04 00 04 00 9C 00 00 00", hex(c + 44, 12)) // frame 1: 4x4 at 156
        // frame 0: row pointers after its table and 16-colour RGB565 palette (blue 001F, red F800)
        assertEquals("7C 00 00 00 84 00 00 00 8C 00 00 00 94 00 00 00 9C 00 00 00", hex(c + 68, 20))
        // Palette entries are stored high byte first, while offsets and counts are little-endian.
        assertEquals("10 00 00 00 00 1F F8 00" + " 00 00".repeat(14), hex(c + 88, 36))
        // Rows start at 68 + 20 + 36 = 124 and lie 8 bytes apart (pointers 124, 132, 140, 148);
        // the fifth pointer, 156, ends frame 0. Index 1 is F800 red and index 0 is 001F blue.
        assertEquals("04 00 01 01 00 00", hex(c + 124, 6)) // a literal block of 4 pixels: red red blue blue
        // 156 plus 20 bytes of row pointers gives 176.
        assertEquals("10 00 00 00 F8 00", hex(c + 176, 6)) // frame 1 (all red) has its own palette
        assertEquals("04 00 00 00 00 00", hex(c + 212, 6))
        assertEquals("54 42 55 49", hex(c + 332, 4))

        // With neither image, the constructor already throws, before execute is called.
        assertThrows(IllegalArgumentException::class.java) { LogoWriter(context, shape, null, null, null) }
    }
}
