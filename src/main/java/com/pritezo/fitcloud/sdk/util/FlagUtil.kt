/*
 * Tests and changes flag bits in two forms: masks on an Int, or numbered bits in a byte array
 * counted from a chosen last byte.
 */
package com.pritezo.fitcloud.sdk.util

/**
 * Bit flags, either as masks on an Int or as bit positions in a byte array.
 */
object FlagUtil {

    @JvmStatic
    fun isFlagEnabled(flags: Int, mask: Int): Boolean = (flags and mask) == mask

    @JvmStatic
    fun addFlag(flags: Int, mask: Int): Int = flags or mask

    @JvmStatic
    fun clearFlag(flags: Int, mask: Int): Int = flags and mask.inv()

    /**
     * Replaces the bits under [mask] with those of [bits].
     */
    @JvmStatic
    fun setFlag(value: Int, bits: Int, mask: Int): Int = (value and mask.inv()) or (bits and mask)

    /**
     * [offset] names the last (least significant) byte of the flag field; bit n sits in
     * bytes[offset - n / 8] under mask 1 shl (n % 8).
     */
    @JvmStatic
    fun isFlagEnabled(bytes: ByteArray, offset: Int, bitIndex: Int): Boolean {
        // Example: offset 3, bitIndex 10 tests bytes[2] under mask 0x04.
        return (bytes[offset - bitIndex / 8].toInt() and (1 shl (bitIndex % 8))) != 0
    }

    @JvmStatic
    fun setFlagEnabled(bytes: ByteArray, offset: Int, bitIndex: Int, enabled: Boolean) {
        val index = offset - bitIndex / 8
        val mask = 1 shl (bitIndex % 8)
        val value = bytes[index].toInt()
        // The result is cut back to 8 bits by toByte, so bit 7 round-trips through the
        // sign-extended value.
        bytes[index] = (if (enabled) value or mask else value and mask.inv()).toByte()
    }
}
