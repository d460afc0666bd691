/*
 * Reads a byte buffer as consecutive type-length-payload records; position persists between calls,
 * so each read resumes where the last ended.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal class PacketReader(val buffer: ByteArray) {
    var position: Int = 0

    fun readPacketOfType(type: Byte): Packet? {
        val packet = readPacket()
        // A packet of another type is consumed anyway, not retried.
        return if (packet?.type == type) {
            packet
        } else {
            null
        }
    }

    /**
     * Reads one [type, length, payload] packet; returns null for an empty or truncated payload
     */
    fun readPacket(): Packet? {
        if (position >= buffer.size) {
            return null
        }
        val type = buffer[position++]
        if (position >= buffer.size) {
            return null
        }
        val count = buffer[position++].toInt() and 0xff
        val packet = if (count <= 0 || buffer.size < position + count) {
            null
        } else {
            Packet(type, buffer.copyOfRange(position, position + count))
        }
        // Advances even when returning null: a zero-length record is skipped, and a truncated one
        // leaves position past the end.
        position += count
        return packet
    }
}
