package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

object GSensorStartFilter : Function1<FcProtocolPacket, Boolean> {
    override fun invoke(it: FcProtocolPacket): Boolean {
        // Only start replies (0x05, 0x59) pass; other packets are skipped until the 15 s timeout.
        return it.cmdId == 0x05 && it.keyId == 0x59
    }
}
