/*
 * Stores one step record per 5-minute slot, reading three equal-width big-endian fields whose
 * width is set by extra.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcStepData

/**
 * Periodic items: step, distance (m) and calories (cal), u16 BE each (6 bytes), or u32 BE each
 * (12 bytes) on devices with the step-extra feature.
 */
class StepDecoder(private val extra: Boolean) : PacketDecoder<FcStepData>() {

    override val itemSize: Int = if (extra) 12 else 6

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // Field width is 6 / 3 = 2 bytes, or 12 / 3 = 4 with extra.
        val len = itemSize / 3
        // Distance and calories are divided by 1000, so 1500 in the item is stored as 1.5.
        data.add(FcStepData(itemTimestamp, BytesUtil.bytes2Int(itemPacket, 0, len, true),
                BytesUtil.bytes2Int(itemPacket, len, len, true) / 1000f,
                BytesUtil.bytes2Int(itemPacket, len * 2, len, true) / 1000f))
    }
}
