/*
 * Holds the turn-wrist lighting settings as a 9-byte record: an on/off byte at index 0, then the
 * start and end times as big-endian 16-bit values in bytes 1–2 and 3–4. The Builder writes these
 * fields in place and create() wraps the bytes in a new config; bytes 5–8 are carried along
 * without being read or written here.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

class FcTurnWristLightingConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 9
    }

    val isEnabled: Boolean
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return false
            // Kotlin bytes are signed, so only raw values 1–127 count as enabled; 0x80–0xFF read
            // as negative and give false.
            return bytes[0] > 0
        }

    val start: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return BytesModel.clampTime(bytes[1].toUByte().toInt() shl 8 or bytes[2].toUByte().toInt())
        }

    val end: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return BytesModel.clampTime(bytes[3].toUByte().toInt() shl 8 or bytes[4].toUByte().toInt())
        }

    /**
     * Unlike the sedentary config, input bytes are not size-adjusted here; they go straight to
     * BytesModelBuilder with LENGTH.
     */
    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcTurnWristLightingConfig {
            return FcTurnWristLightingConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder {
            // Only 0x01 or 0x00 is ever written, so a config built here always reads back through
            // isEnabled as expected.
            bytes[0] = if (enabled) 0x01 else 0x00
            return this
        }

        fun setStart(time: Int): Builder {
            clampTime(time).let {
                bytes[1] = ((it shr 8).toUByte()).toByte()
                bytes[2] = (it.toUByte()).toByte()
            }
            return this
        }

        fun setEnd(time: Int): Builder {
            clampTime(time).let {
                bytes[3] = (it shr 8).toUByte().toByte()
                bytes[4] = (it.toUByte()).toByte()
            }
            return this
        }
    }
}
