/*
 * Stores every slot's 2-byte value as a raw item at its slot time; zero values are kept, not
 * skipped. For example, 0x01 0x2C gives 300.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem

/**
 * Production raw sleep: periodic items of one u16 BE value.
 */
class SleepRawDecoder : PacketDecoder<FcSleepRawItem>() {

    override val itemSize: Int = 2

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        data.add(FcSleepRawItem(itemTimestamp, BytesUtil.bytes2Int(itemPacket, 0, 2, true)))
    }
}
