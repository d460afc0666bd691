/*
 * Checks two file builders against fixed byte layouts: DfuFileHelper merging EPO parts behind a
 * patched 1536-byte header, and DialWriter storing a CRC-16 in place inside a file. Every input is
 * a temporary file in one directory, and the merge tests reuse a single output file.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DfuFileHelperTest {

    private val dir: File = Files.createTempDirectory("dfu").toFile()

    /**
     * Every byte is 1, so the first payload byte shows where the parts begin.
     */
    private fun part(name: String, size: Int) = Uri.fromFile(File(dir, name).apply { writeBytes(ByteArray(size) { 1 }) })

    @Test
    fun epoMergeOfTwoPartsHasTheLengthGpsHotStartAccepts() {
        val app = RuntimeEnvironment.getApplication()
        val out = File(dir, "epo.bin")
        val merged = DfuFileHelper.createEpoDfuFile(app, listOf(part("a", 48384), part("b", 48384)), out)
        // Read into memory now, because the later calls below rewrite the same out file.
        val bytes = merged.readBytes()
        // 1536 header bytes plus 2 × 48384 part bytes: 1536 + 96768 = 98304.
        assertEquals(98304, bytes.size)
        // header.bin (1536 bytes) patched: total + 1024 at 50 and 66, type 0x27e9 at 61 and 516, data length at 520.
        val total = byteArrayOf(0x00, 0x7E, 0x01, 0x00) // 96768 + 1024
        // Little-endian: 97792 is 0x017E00, stored as 00 7E 01 00.
        assertArrayEquals(total, bytes.copyOfRange(50, 54))
        assertArrayEquals(total, bytes.copyOfRange(66, 70))
        assertArrayEquals(byteArrayOf(0xE9.toByte(), 0x27), bytes.copyOfRange(61, 63))
        assertArrayEquals(byteArrayOf(0xE9.toByte(), 0x27), bytes.copyOfRange(516, 518))
        // The data length alone, 96768 = 0x017A00, without the 1024 added at 50 and 66.
        assertArrayEquals(byteArrayOf(0x00, 0x7A, 0x01, 0x00), bytes.copyOfRange(520, 524))
        // The first byte after the header comes from part a, so the parts follow the header
        // directly.
        assertEquals(1.toByte(), bytes[1536])

        // Other parts give other lengths, which the 98304-byte rule refuses.
        assertNotEquals(98304L, DfuFileHelper.createEpoDfuFile(app, listOf(part("a", 48384)), out).length())
        // One part gives 1536 + 48384 = 49920 bytes, and a part one byte short gives 98303;
        // neither reaches 98304.
        assertNotEquals(98304L, DfuFileHelper.createEpoDfuFile(app, listOf(part("a", 48384), part("b", 48383)), out).length())
    }

    @Test
    fun dialWriterWritesCrc16OfTheDataAfterTheImageHeader() {
        // 524 zero bytes followed by the nine bytes of the check string; offsets 518 and 519 fall
        // inside the zero part.
        val file = File(dir, "crc.bin").apply { writeBytes(ByteArray(524) + "123456789".toByteArray()) }
        RandomAccessFile(file, "rw").use { DialWriter.check_crc16(it) }
        val bytes = file.readBytes()
        // CRC-16/ARC check value of "123456789" is 0xBB3D, stored low byte first at 518.
        assertArrayEquals(byteArrayOf(0x3D, 0xBB.toByte()), bytes.copyOfRange(518, 520))
        // The checksum is written in place, so the length stays 524 + 9 = 533.
        assertEquals(533, bytes.size)
    }
}
