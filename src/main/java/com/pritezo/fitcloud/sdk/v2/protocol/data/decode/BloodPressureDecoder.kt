/*
 * Stores one blood pressure record per 5-minute slot, stamped with the slot time; a slot whose
 * first byte is 0 yields nothing.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcBloodPressureData

/**
 * Periodic items of 2 bytes: systolic, diastolic; systolic 0 means no measurement and is skipped.
 */
class BloodPressureDecoder : PacketDecoder<FcBloodPressureData>() {

    override val itemSize: Int = 2

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        // Masking reads the byte unsigned, so 0xC8 is 200 rather than -56.
        val sbp = itemPacket[0].toInt() and 0xFF
        if (sbp > 0) data.add(FcBloodPressureData(itemTimestamp, sbp, itemPacket[1].toInt() and 0xFF))
    }
}
