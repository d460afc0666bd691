/*
 * Matches the device's ECG start reply, command 0x05 with key 0x41.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

object EcgStartFilter :
    Function1<FcProtocolPacket, Boolean> {
    override fun invoke(it: FcProtocolPacket): Boolean {
        return it.cmdId == 0x05 && it.keyId == 0x41
    }
}
