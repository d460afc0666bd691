/*
 * Builds dial push info for whichever LCD shape is passed in, using the packet and device info
 * fixed at construction, so one packet can be mapped against a shape learned later;
 * AssistInfoPacketParser.parseDialPushInfo does the parsing.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

class DialPushInfoMapper(private val packet: FcProtocolPacket, private val deviceInfo: FcDeviceInfo) : (FcLcdShape) -> FcDialPushInfo {
    override fun invoke(lcdShape: FcLcdShape): FcDialPushInfo {
        // Only the shape part of the FcLcdShape is passed on; its lcd value is not used here.
        return AssistInfoPacketParser.parseDialPushInfo(packet, lcdShape.shape, deviceInfo)
    }
}
