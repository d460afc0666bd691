/*
 * Decodes a UI info reply into FcUiInfo from two-byte fields: uiMode at offset 0, h at offset 2,
 * and v at offset 4 when present.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo

internal object UiInfoDecoder : (FcProtocolPacket) -> FcUiInfo {

    override fun invoke(packet: FcProtocolPacket): FcUiInfo {
        val data = packet.keyData
        // Fewer than four bytes cannot hold both uiMode and h, so the packet is rejected.
        if (data == null || data.size < 4) {
            throw FcFormatException(packet)
        }
        val uiMode = BytesUtil.bytes2Int(data, 0, 2, true)
        val h = BytesUtil.bytes2Int(data, 2, 2, true)
        // A four- or five-byte payload has no complete v field, so v defaults to 0.
        val v = if (data.size >= 6) {
            BytesUtil.bytes2Int(data, 4, 2, true)
        } else {
            0
        }
        return FcUiInfo(uiMode, h, v)
    }
}
