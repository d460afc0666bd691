/*
 * Computes a CRC16 over a DFU image file and stores it in the file's own header. The checksum
 * field sits before the covered range, so writing it does not change the CRC.
 */
package com.pritezo.fitcloud.sdk.v2.utils.dial

import java.io.RandomAccessFile

/**
 * Writes the checks of a DFU image file made from header.bin (a 512-byte MP header, then the
 * image control header at 512: type at 516, CRC16 at 518, data length at 520, data from 524).
 */
object DialWriter {

    /**
     * The two CRC bytes at 518..519 lie outside the covered range, so writing them leaves the
     * result unchanged.
     */
    private const val CRC_OFFSET = 518L
    /**
     * Bytes 516..523, type and data length included, are not covered by the CRC.
     */
    private const val CRC_DATA_OFFSET = 524L

    /**
     * Computes the CRC16 (CRC-16/ARC: polynomial 0x8005 reflected, initial value 0; "123456789"
     * gives 0xBB3D) of everything from offset 524 to the end of the file and writes it at 518,
     * low byte first. The file position is left at the end of the CRC.
     */
    @JvmStatic
    fun check_crc16(raf: RandomAccessFile) {
        // Starts at 0, so a file with no bytes past 524 gets 0x0000 written.
        var crc = 0
        raf.seek(CRC_DATA_OFFSET)
        val buffer = ByteArray(4096)
        while (true) {
            // Reads up to 4096 bytes at a time; only the n bytes actually read are processed.
            val n = raf.read(buffer)
            if (n == -1) break
            for (i in 0 until n) {
                crc = crc xor (buffer[i].toInt() and 0xFF)
                repeat(8) {
                    // Processes the byte low bit first, xoring in the reflected polynomial
                    // whenever a 1 bit shifts out.
                    crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
                }
            }
        }
        raf.seek(CRC_OFFSET)
        // A CRC of 0x1234 is written as 0x34 then 0x12; the file must be open for writing.
        raf.write(byteArrayOf(crc.toByte(), (crc ushr 8).toByte()))
    }
}
