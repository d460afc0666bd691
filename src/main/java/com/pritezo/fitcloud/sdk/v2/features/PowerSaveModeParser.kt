/*
 * Reads a power save setting: an enable byte, then optionally a start and an end time as
 * big-endian 16-bit minute values passed through BytesModel.clampMinute.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode

class PowerSaveModeParser : (FcProtocolPacket) -> FcPowerSaveMode {
    override fun invoke(packet: FcProtocolPacket): FcPowerSaveMode {
        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }
        // Any nonzero byte enables the mode.
        val enable = (keyData[0].toInt() and 0xFF) > 0
        var start = 0
        var end = 0
        // With 1 to 4 bytes both times stay 0; bytes 0x01 0x2C give a start of 300 before
        // clamping.
        if (keyData.size >= 5) {
            start = BytesModel.clampMinute(
                (keyData[1].toInt() and 0xFF).shl(8) or (keyData[2].toInt() and 0xFF)
            )
            end = BytesModel.clampMinute(
                (keyData[3].toInt() and 0xFF).shl(8) or (keyData[4].toInt() and 0xFF)
            )
        }
        return FcPowerSaveMode(enable, start, end)
    }
}
