/*
 * Reads a battery status from the first three key-data bytes of a packet, throwing
 * FcFormatException when key data is null or shorter than three bytes.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus

class BatteryStatusParser : (FcProtocolPacket) -> FcBatteryStatus {
    override fun invoke(packet: FcProtocolPacket): FcBatteryStatus {
        val keyData = packet.keyData
        if (keyData == null || keyData.size < 3) {
            throw FcFormatException(packet)
        }
        // Only a byte of exactly 1 counts as charging; 0, 2 or any other value reads as not
        // charging.
        val charging = (keyData[0].toInt() == 1)
        // Masking with 0xFF reads the byte unsigned, so 0xC8 gives 200 rather than -56.
        val reportBattery = keyData[1].toInt() and 0xFF
        val realBattery = keyData[2].toInt() and 0xFF
        return FcBatteryStatus(charging, reportBattery, realBattery)
    }
}
