/*
 * Each packet yields either nothing or one finished payload, with one Assembler per subscription
 * holding the bytes under way.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

/**
 * Joins chunked data packets back into whole payloads. Each packet's key data is framed as
 * setAliAgentData frames it: [chunk count, chunk index, total length (2 bytes, big-endian), chunk
 * length (2 bytes, big-endian), chunk bytes]. Index 0 starts a payload; it is emitted once all of
 * its bytes have arrived. Chunks that do not fit the payload under way are dropped.
 */
internal class PacketBytesObservable(
    private val source: Observable<FcProtocolPacket>
) : Observable<ByteArray>() {

    override fun subscribeActual(observer: Observer<in ByteArray>) {
        val assembler = Assembler()
        // listOfNotNull turns the nullable result into zero or one item, which concatMapIterable
        // passes on in order.
        source.concatMapIterable { listOfNotNull(assembler.add(it)) }
            .subscribe(observer)
    }

    private class Assembler {
        private var buffer: ByteArray? = null
        private var filled = 0

        fun add(packet: FcProtocolPacket): ByteArray? {
            val data = packet.keyData
            // Packets too short for the six-byte header are skipped without touching the payload
            // under way.
            if (data == null || data.size < 6) return null
            // The chunk count in byte 0 is never read. A payload ends when its total bytes have
            // arrived, and chunks after index 0 are appended in arrival order.
            val index = data[1].toInt() and 0xFF
            val total = BytesUtil.bytes2Int(data, 2, 2, true)
            val length = BytesUtil.bytes2Int(data, 4, 2, true)
            if (data.size < 6 + length) return null
            if (index == 0) {
                buffer = ByteArray(total)
                filled = 0
            }
            // A chunk with a nonzero index arriving when no payload is under way is dropped.
            val payload = buffer ?: return null
            // An overflow drops the whole payload, and later chunks are dropped until the next
            // index 0. For example, with total 300, chunks of 200 and 150 overflow at 350.
            if (filled + length > payload.size) {
                buffer = null
                return null
            }
            System.arraycopy(data, 6, payload, filled, length)
            filled += length
            // For example, total 300 sent as 200 then 100: the first chunk leaves filled at 200,
            // and the second reaches 300 and emits. Total 0 with length 0 emits an empty array at
            // once.
            if (filled < payload.size) return null
            buffer = null
            return payload
        }
    }
}
