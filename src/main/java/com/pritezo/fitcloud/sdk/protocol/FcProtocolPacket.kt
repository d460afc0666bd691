/*
 * Holds one decoded key; casting cmdId or keyId back to Byte restores the original byte, as the
 * encoder does.
 */
package com.pritezo.fitcloud.sdk.protocol

/**
 * One key of the protocol: command, key and the key's value. [cmdId] and [keyId] hold the
 * sign-extended byte, so key 0x9E reads as -98.
 */
class FcProtocolPacket(cmdId: Byte, keyId: Byte, val keyData: ByteArray? = null) {
    val cmdId: Int = cmdId.toInt()
    val keyId: Int = keyId.toInt()
}
