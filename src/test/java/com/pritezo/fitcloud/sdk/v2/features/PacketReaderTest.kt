/*
 * Tests PacketReader, which walks a byte array as [type, length, data] records and moves position
 * past each record. The length byte is unsigned, so 200 reads as 200 rather than -56. A record
 * with no data, a payload shorter than announced or a missing length byte gives null. An empty
 * record is still consumed. readPacketOfType consumes the next record even when its type differs
 * and returns null in that case.
 */
package com.pritezo.fitcloud.sdk.v2.features

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PacketReaderTest {

    @Test
    fun readsPacketsInOrderWithUnsignedLength() {
        val payload = ByteArray(200) { it.toByte() }
        val reader = PacketReader(byteArrayOf(1, 2, 0x0A, 0x0B, 2, 200.toByte()) + payload)
        val first = reader.readPacket()!!
        assertEquals(1.toByte(), first.type)
        assertArrayEquals(byteArrayOf(0x0A, 0x0B), first.data)
        val second = reader.readPacket()!!
        assertEquals(2.toByte(), second.type)
        assertArrayEquals(payload, second.data)
        assertNull(reader.readPacket())
    }

    @Test
    fun emptyAndTruncatedPayloadsGiveNull() {
        // Trace: the first record [1, 0] is empty and gives null, and reading moves on to index 2.
        // The record [2, 1, 0x33] is read. [3, 5, 0x01] announces five bytes but only one is
        // present.
        val reader = PacketReader(byteArrayOf(1, 0, 2, 1, 0x33, 3, 5, 0x01))
        assertNull(reader.readPacket()) // empty payload
        assertEquals(2.toByte(), reader.readPacket()!!.type) // the next packet is still read
        assertNull(reader.readPacket()) // 5 bytes announced, 1 present
        assertNull(reader.readPacket())
        assertNull(PacketReader(byteArrayOf(7)).readPacket()) // no length byte
    }

    @Test
    fun readPacketOfTypeConsumesAPacketOfAnotherType() {
        val reader = PacketReader(byteArrayOf(1, 1, 0x11, 2, 1, 0x22))
        assertNull(reader.readPacketOfType(2))
        // The skipped record took 3 bytes: type, length and one data byte.
        assertEquals(3, reader.position)
        assertArrayEquals(byteArrayOf(0x22), reader.readPacketOfType(2)!!.data)
    }
}
