/*
 * Collects a frame's samples into a list and, at frame end, stores them as one ECG record at the
 * frame's start time.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgData

/**
 * Items are 2-byte BE samples, as in live ECG; each frame is one record at the default sampling
 * rate.
 */
class EcgDecoder : PacketDecoder<FcEcgData>() {

    override val itemSize: Int = 2

    private var timestamp = 0L
    /**
     * Samples of the frame in progress; a frame cut short never reaches onFrameEnd, so its samples
     * are never stored.
     */
    private var items = ArrayList<Int>()

    override fun onFrameStart(timestamp: Long) {
        this.timestamp = timestamp
        // A new list per frame, because the previous list now belongs to the record stored at the
        // last frame end.
        items = ArrayList()
    }

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        items.add(BytesUtil.bytes2Int(itemPacket, 0, 2, true))
    }

    override fun onFrameEnd() {
        data.add(FcEcgData(timestamp, FcEcgData.DEFAULT_SAMPLING_RATE, items))
    }
}
