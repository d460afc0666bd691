/*
 * Stores one temperature record per 5-minute slot, scaling both signed values by 1/100; a slot is
 * kept only when the wrist value is positive.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.data.FcTemperatureData

/**
 * Periodic items of 4 bytes, the 145 item without its time: body s16 BE x100, wrist s16 BE x100;
 * wrist 0 or below means no measurement and is skipped.
 */
class TemperatureDecoder : PacketDecoder<FcTemperatureData>() {

    override val itemSize: Int = 4

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // A signed read, so a negative raw value is caught by the skip below.
        val wrist = BytesUtil.bytes2Short(itemPacket, 2, 2, true)
        if (wrist <= 0) return
        // The wrist value goes in before the body value; a raw wrist value of 3400 becomes 34.0.
        data.add(FcTemperatureData(itemTimestamp, wrist / 100f, BytesUtil.bytes2Short(itemPacket, 0, 2, true) / 100f))
    }
}
