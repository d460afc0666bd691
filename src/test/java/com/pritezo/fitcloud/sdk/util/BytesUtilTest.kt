/*
 * Pins BytesUtil's conversions between bytes, numbers and hex text: sign handling, offsets, byte
 * order and the rejection of bad hex. The boolean argument picks byte order, with true reading the
 * first byte as the most significant.
 */
package com.pritezo.fitcloud.sdk.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BytesUtilTest {

    /**
     * From offset 1 the bytes are FF FE 01 80.
     */
    private val data = byteArrayOf(0x7F, 0xFF.toByte(), 0xFE.toByte(), 0x01, 0x80.toByte(), 0x00)

    @Test
    fun bytesToNumbersAtTheEdges() {
        // Short reads are unsigned, four bytes give the signed int; offset and byte order count.
        assertEquals(0xFFFE01, BytesUtil.bytes2Int(data, 1, 3, true))
        // With false, the same three bytes read as 01 FE FF.
        assertEquals(0x01FEFF, BytesUtil.bytes2Int(data, 1, 3, false))
        assertEquals(0xFFFE, BytesUtil.bytes2Int(data, 1, 2, true))
        assertEquals(-0x1FE80, BytesUtil.bytes2Int(data, 1, 4, true)) // FF FE 01 80
        // False reverses the bytes to 81 00 00 01, which is negative because of the top bit.
        assertEquals(-0x7EFFFFFF, BytesUtil.bytes2Int(byteArrayOf(1, 0, 0, 0x81.toByte()), false))
        // bytes2Short sign-extends 16 bits.
        assertEquals(-2, BytesUtil.bytes2Short(data, 1, 2, true))
        // Reads 7F FF, which stays positive.
        assertEquals(0x7FFF, BytesUtil.bytes2Short(data, 0, 2, true))
        assertEquals(-0x7FFF, BytesUtil.bytes2Short(data, 3, 2, false)) // 80 01
        // 80 00 00 00 00 00 00 01 read big-endian is Long.MIN_VALUE + 1.
        assertEquals(Long.MIN_VALUE + 1, BytesUtil.bytes2Long(byteArrayOf(-128, 0, 0, 0, 0, 0, 0, 1), true))
    }

    @Test
    fun numbersToBytesRoundTrip() {
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x01, 0x80.toByte()), BytesUtil.int2Bytes(-0x1FE80, true))
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x01, 0xFE.toByte(), 0xFF.toByte()), BytesUtil.int2Bytes(-0x1FE80, false))
        val now = 1_700_000_000_123L
        assertEquals(now, BytesUtil.bytes2Long(BytesUtil.long2Bytes(now, true), true))
        // With true the least significant byte, 0x23, comes last.
        assertEquals(0x23.toByte(), BytesUtil.long2Bytes(0x0123L, true)[7])
        // The IEEE 754 bits of 1f, 0x3F800000, written high byte first.
        assertArrayEquals(byteArrayOf(0x3F, 0x80.toByte(), 0, 0), BytesUtil.float2Bytes(1f))
    }

    @Test
    fun hexText() {
        assertEquals("7F FF FE", BytesUtil.bytes2HexStr(data, 0, 3))
        assertEquals("AB 0C", BytesUtil.bytes2HexStr(byteArrayOf(0xAB.toByte(), 0x0C)))
        // The internal form has no separating spaces.
        assertEquals("AB0C", BytesUtil.internalBytes2HexStr(byteArrayOf(0xAB.toByte(), 0x0C)))
        assertArrayEquals(byteArrayOf(0x1A, 0xBC.toByte()), BytesUtil.hexStr2Bytes("1a BC"))
        // An odd number of digits or a non-hex digit gives null.
        assertNull(BytesUtil.hexStr2Bytes("1AB"))
        assertNull(BytesUtil.hexStr2Bytes("ZZ"))
    }
}
