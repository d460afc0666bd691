/*
 * Turns the raw chunks of one sync into decoded records by reading frame heads and fixed-size
 * items and passing them to a PacketDecoder. One loop holds all the parse state: a null frame
 * means head bytes are being collected, otherwise item bytes are, and one byte counter serves
 * whichever buffer is being filled, so fields may run across chunks. Each non-empty frame drives
 * onFrameStart, one decodeItem per item and onFrameEnd, in that order. onFinish runs once at the
 * end, and the result is the decoder's own data list.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.PacketDecoder
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Synced data is a stream of frames. A frame head is 8 bytes: [0..3] start time (4-byte time),
 * [4..5] item count (u16 BE), [6..7] reserved. Count 0 is an empty frame and the next byte starts
 * a new head. Periodic items are [ITEM_INTERVAL] apart, the first at the frame time.
 */
object DataDecodeRunner {

    /**
     * 300000 ms; the item at index 3 of a frame starting at time t is stamped t + 900000.
     */
    const val ITEM_INTERVAL = 5 * 60 * 1000L

    /**
     * index counts the items already handed to the decoder; the frame is complete when it reaches
     * count.
     */
    class Frame(@JvmField val count: Int, @JvmField val timestamp: Long) {
        @JvmField
        var index = 0
    }

    /**
     * status keeps the byte as SleepDecoder reads it, with no mapping.
     */
    class SleepSample(@JvmField val timestamp: Long, @JvmField val status: Int)

    /**
     * Reads the head in bytes 0..7 of [head]; [calendar] may be reused by the caller.
     */
    @JvmStatic
    fun decode(head: ByteArray, type: Int, calendar: Calendar?): Frame {
        /**
         * Bytes 4..5 are read big-endian, so 0x00 0x0C gives 12 items; a null calendar gets a
         * fresh GregorianCalendar for this call.
         */
        return Frame(BytesUtil.bytes2Int(head, 4, 2, true),
                AssistInfoPacketParser.parseTimestamp(head, 0, calendar ?: GregorianCalendar()))
    }

    /**
     * Null for no chunks. Fields may cross chunk boundaries; a frame cut short at the end is
     * dropped with all its items.
     */
    fun <T> decode(syncData: FcSyncData, decoder: PacketDecoder<T>): List<T>? {
        if (syncData.data.isEmpty()) return null
        // Set before the first callback, so decoders can read it while they decode.
        decoder.collectTimestamp = System.currentTimeMillis()
        val calendar = GregorianCalendar()
        val head = ByteArray(8)
        var item = ByteArray(decoder.itemSize)
        var frame: Frame? = null
        // Size of decoder.data when the current frame began; results past this mark belong to that
        // frame and are removed if it is cut short.
        var frameMark = 0
        // Bytes filled so far in head or item; only one of them is filled at a time, and the
        // counter goes back to 0 each time one completes.
        var over = 0
        // Elements may be null when the list comes from Java callers
        for (chunk: ByteArray? in syncData.data) {
            // A null chunk is skipped and the next chunk continues the same head or item.
            for (b in chunk ?: continue) {
                if (frame == null) {
                    head[over++] = b
                    if (over < 8) continue
                    over = 0
                    frame = decode(head, syncData.type, calendar)
                    // No onFrameStart for an empty frame; the parser stays in head mode, so the
                    // very next byte starts a new head.
                    if (frame.count == 0) {
                        frame = null
                    } else {
                        frameMark = decoder.data.size
                        decoder.onFrameStart(frame.timestamp)
                    }
                } else {
                    item[over++] = b
                    if (over < item.size) continue
                    over = 0
                    // Item index 2 of a frame at t gets t + 2 * 300000 = t + 600000.
                    decoder.decodeItem(frame.timestamp + frame.index * ITEM_INTERVAL, item)
                    // A fresh array per item, so a decoder that keeps the array it was given never
                    // sees it overwritten by the next item.
                    item = ByteArray(decoder.itemSize)
                    // With count 3, the third item raises index to 3 and closes the frame.
                    if (++frame.index == frame.count) {
                        decoder.onFrameEnd()
                        frame = null
                    }
                }
            }
        }
        // Reached only when data ended inside a frame's items; a half-read head leaves frame null
        // and its bytes are simply ignored. The removal covers only entries the decoder added to
        // data during that frame.
        if (frame != null) {
            decoder.data.subList(frameMark, decoder.data.size).clear()
        }
        // Also runs when every chunk is null, in which case the returned list has only what the
        // decoder already held.
        decoder.onFinish()
        return decoder.data
    }
}
