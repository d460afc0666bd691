/*
 * Converts between byte arrays and Int, Long, Float and hex text for the protocol. Reads fold
 * bytes into a Long in bytes2Long and narrow the result; writes split a Long into bytes in
 * toBytes; both hex formats share hex. An offset or length outside the array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.pritezo.fitcloud.sdk.util

/**
 * Number/byte conversions of the protocol. bigEndian=true puts the most significant byte first.
 */
object BytesUtil {

    private const val HEX = "0123456789ABCDEF"

    /**
     * Combines [length] bytes from [offset]. Below 4 bytes the result is unsigned; 4 bytes give the
     * full two's-complement Int.
     */
    @JvmStatic
    fun bytes2Int(data: ByteArray, offset: Int, length: Int, bigEndian: Boolean): Int {
        // Accumulating in a Long keeps 4 bytes from overflowing before toInt. Example: FF FE
        // big-endian gives 65534, while FF FF FF FE gives -2.
        return bytes2Long(data, offset, length, bigEndian).toInt()
    }

    @JvmStatic
    fun bytes2Int(data: ByteArray, bigEndian: Boolean): Int = bytes2Int(data, 0, data.size, bigEndian)

    /**
     * A signed 16-bit value, sign-extended to Int.
     */
    @JvmStatic
    fun bytes2Short(data: ByteArray, offset: Int, length: Int, bigEndian: Boolean): Int {
        // Example: FF FE reads as 65534, and the toShort cut turns it into -2.
        return bytes2Int(data, offset, length, bigEndian).toShort().toInt()
    }

    @JvmStatic
    fun bytes2Long(data: ByteArray, bigEndian: Boolean): Long = bytes2Long(data, 0, data.size, bigEndian)

    private fun bytes2Long(data: ByteArray, offset: Int, length: Int, bigEndian: Boolean): Long {
        var value = 0L
        for (i in 0 until length) {
            // Little-endian reads from the last byte backwards, so the first byte read is always
            // the most significant. Example: 34 12 gives 0x1234.
            val b = data[if (bigEndian) offset + i else offset + length - 1 - i].toLong() and 0xFF
            value = (value shl 8) or b
        }
        return value
    }

    @JvmStatic
    fun int2Bytes(value: Int, bigEndian: Boolean): ByteArray = toBytes(value.toLong(), 4, bigEndian)

    @JvmStatic
    fun long2Bytes(value: Long, bigEndian: Boolean): ByteArray = toBytes(value, 8, bigEndian)

    /**
     * The IEEE 754 bits of [value], big-endian like the rest of the protocol.
     */
    @JvmStatic
    fun float2Bytes(value: Float): ByteArray = int2Bytes(java.lang.Float.floatToIntBits(value), true)

    private fun toBytes(value: Long, size: Int, bigEndian: Boolean): ByteArray {
        val bytes = ByteArray(size)
        for (i in 0 until size) {
            // Takes the byte for position i counting from the most significant; toByte keeps the
            // low 8 bits, so int2Bytes(-2, true) gives FF FF FF FE.
            val b = (value shr (8 * (size - 1 - i))).toByte()
            bytes[if (bigEndian) i else size - 1 - i] = b
        }
        return bytes
    }

    /**
     * Parses hex text such as "1A2B" or "1a 2b". Null when the text is not whole bytes of hex.
     */
    @JvmStatic
    fun hexStr2Bytes(str: String?): ByteArray? {
        // Whitespace anywhere is removed first, so "1A 2B" and "1A2B" parse the same; blank text
        // gives an empty array.
        val hex = str?.filterNot { it.isWhitespace() } ?: return null
        if (hex.length % 2 != 0) return null
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            // Character.digit gives -1 for a non-hex character and accepts either case.
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            bytes[i] = (hi shl 4 or lo).toByte()
        }
        return bytes
    }

    /**
     * Upper-case hex with single spaces between bytes, e.g. "AB 0C".
     */
    @JvmStatic
    fun bytes2HexStr(data: ByteArray): String = bytes2HexStr(data, 0, data.size)

    @JvmStatic
    fun bytes2HexStr(data: ByteArray, offset: Int, length: Int): String = hex(data, offset, length, " ")

    /**
     * Upper-case hex with no separators, e.g. "AB0C".
     */
    @JvmStatic
    fun internalBytes2HexStr(data: ByteArray): String = hex(data, 0, data.size, "")

    private fun hex(data: ByteArray, offset: Int, length: Int, separator: String): String {
        // Room for two digits plus a one-character separator per byte.
        val sb = StringBuilder(length * 3)
        for (i in offset until offset + length) {
            // Separator only between bytes, so there is no trailing space.
            if (i > offset) sb.append(separator)
            val v = data[i].toInt() and 0xFF
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }
}
