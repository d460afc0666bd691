/*
 * Tests FlagUtil's bit operations on ints and on byte arrays. In the arrays, bit numbers count
 * from an offset byte back toward index 0.
 */
package com.pritezo.fitcloud.sdk.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FlagUtilTest {

    @Test
    fun intMasks() {
        assertTrue(FlagUtil.isFlagEnabled(Int.MIN_VALUE or 4, Int.MIN_VALUE))
        assertFalse(FlagUtil.isFlagEnabled(4, 8))
        assertFalse(FlagUtil.isFlagEnabled(4, 12)) // every bit of the mask is needed
        assertEquals(0b1101, FlagUtil.addFlag(0b0101, 0b1000))
        assertEquals(0b0001, FlagUtil.clearFlag(0b0101, 0b0100))
        // setFlag clears the mask and then sets the flag: 1101 and not 0110 gives 1001, and 1001
        // or 0010 gives 1011.
        assertEquals(0b1011, FlagUtil.setFlag(0b1101, 0b0010, 0b0110))
    }

    @Test
    fun arrayBitsCountBackFromTheOffsetByte() {
        val bytes = byteArrayOf(0x11, 0x00, 0x00, 0x22)
        // Bit n is bit n % 8 of bytes[offset - n / 8].
        FlagUtil.setFlagEnabled(bytes, 2, 0, true)   // bytes[2] bit 0
        FlagUtil.setFlagEnabled(bytes, 2, 15, true)  // bytes[1] bit 7
        assertArrayEquals(byteArrayOf(0x11, 0x80.toByte(), 0x01, 0x22), bytes)
        assertTrue(FlagUtil.isFlagEnabled(bytes, 2, 15))
        // Bit 16 falls in bytes[0], whose value 0x11 has bit 0 set.
        assertTrue(FlagUtil.isFlagEnabled(bytes, 2, 16))  // bytes[0] bit 0
        assertFalse(FlagUtil.isFlagEnabled(bytes, 2, 1))
        FlagUtil.setFlagEnabled(bytes, 2, 15, false)
        assertEquals(0, bytes[1].toInt())
    }
}
