package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo

class FeatureListParser(private val deviceInfo: FcDeviceInfo) : (FcProtocolPacket) -> List<Int> {
    override fun invoke(packet: FcProtocolPacket): List<Int> {
        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }
        val list = ArrayList<Int>()
        // The count byte is skipped, not checked: every later byte becomes an id. A payload of the
        // count byte alone adds none.
        if (keyData.size > 1) {
            for (i in 1 until keyData.size) { //First byte in keyData is count
                //Next keyData items are feature id.
                val featureId = keyData[i]
                list.add(featureId.toInt() and 0xFF)
            }
        }

        // Extra feature ids derived from the device's supported features
        if (deviceInfo.isSupportFeature(295)) {
            // These ids are appended after the device ids, so they come last and may repeat ids
            // already listed.
            list.add(128)
        }
        if (deviceInfo.isSupportFeature(513)) {
            list.add(144)
            list.add(145)
        }
        return list
    }
}
