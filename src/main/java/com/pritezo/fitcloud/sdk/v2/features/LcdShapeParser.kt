/*
 * Decodes a screen description into an FcLcdShape from an lcd byte, a shape type byte, big-endian
 * 2-byte width and height, and a corner radius byte.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape

class LcdShapeParser : (FcProtocolPacket) -> FcLcdShape {
    override fun invoke(packet: FcProtocolPacket): FcLcdShape {
        val keyData = packet.keyData
        // Fewer than 7 bytes throws FcFormatException; bytes after the seventh are ignored.
        if (keyData == null || keyData.size < 7) {
            throw FcFormatException(packet)
        }
        val lcd = keyData[0].toInt() and 0xFF
        val shapeType = keyData[1].toInt() and 0xFF
        val width = BytesUtil.bytes2Int(keyData, 2, 2, true)
        val height = BytesUtil.bytes2Int(keyData, 4, 2, true)
        val radius = keyData[6].toInt() and 0xFF
        // Only type 0 is a rectangle; any other type becomes a circle built from the width alone,
        // so height and radius are read but dropped.
        val shape = if (shapeType == 0) {
            FcShape.createRectangle(width, height, radius)
        } else {
            FcShape.createCircle(width)
        }
        return FcLcdShape(lcd, shape)
    }
}
