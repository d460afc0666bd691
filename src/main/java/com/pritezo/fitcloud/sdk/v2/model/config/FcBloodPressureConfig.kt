/*
 * Blood-pressure settings in a 10-byte packet: dbp in byte 0, sbp in byte 1 and the enable byte in
 * byte 2, edited through its Builder.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

class FcBloodPressureConfig : BytesModel {

    companion object {
        private const val LENGTH = 10
    }

    constructor(initBytes: ByteArray?) : super(LENGTH, initBytes)

    val dbp
        get() = bytes?.get(0)?.toUByte()?.toInt() ?: 0

    val sbp
        get() = bytes?.get(1)?.toUByte()?.toInt() ?: 0

    val isEnabled
        get() = bytes?.get(2)?.toInt()?.let {
            // The byte is signed here, so 0x80 to 0xFF read as not enabled.
            it > 0
        }
            ?: false

    class Builder(initBytes: ByteArray? = null) : BytesModelBuilder(LENGTH, initBytes) {

        fun create() = FcBloodPressureConfig(bytes)

        fun setDbp(value: Int): Builder = apply {
            // Keeps only the low 8 bits, so 300 is stored as 44.
            bytes[0] = value.toByte()
        }

        fun setSbp(value: Int): Builder = apply {
            bytes[1] = value.toByte()
        }

        fun setEnabled(enabled: Boolean): Builder = apply {
            bytes[2] = if (enabled) 1.toByte() else 0.toByte()
        }
    }
}
