package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcQrCodeType

class FeatureListParser(private val deviceInfo: FcDeviceInfo) : (FcProtocolPacket) -> List<Int> {
    override fun invoke(packet: FcProtocolPacket): List<Int> {
        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }
        val list = ArrayList<Int>()
        // The count byte is skipped, not checked: every later byte becomes a type. A payload of the
        // count byte alone adds none.
        if (keyData.size > 1) {
            for (i in 1 until keyData.size) { //First byte in keyData is count
                //Next keyData items are QR code types.
                val qrCodeType = keyData[i]
                list.add(qrCodeType.toInt() and 0xFF)
            }
        }

        // Extra QR code types derived from the device's supported features
        if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NUCLEIC_ACID_CODE)) {
            // These types are appended after the device's types, so they come last and may repeat
            // types already listed.
            list.add(FcQrCodeType.NUCLEIC_ACID_CODE)
        }
        if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.QR_CODE_EXTENSION_1)) {
            list.add(FcQrCodeType.CULT_SIGN_IN)
            list.add(FcQrCodeType.MULTI_MEDIA)
        }
        return list
    }
}
