/*
 * Reads and builds the 3-byte heart-rate alarm record: unsigned limits read from BytesModel's
 * bytes and written by the Builder.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Heart-rate alarm: byte 0 enabled, byte 1 the upper and byte 2 the lower limit in bpm (unsigned).
 */
class FcHeartRateAlarmConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 3
    }

    /**
     * Only 1..127 in byte 0 reads as enabled; no bytes reads as disabled.
     */
    val isEnabled: Boolean
        get() = (bytes?.get(0)?.toInt() ?: 0) > 0

    /**
     * 0 when there are no bytes; 0xB4 reads as 180.
     */
    val upperLimit: Int
        get() = bytes?.let { it[1].toInt() and 0xFF } ?: 0

    val lowerLimit: Int
        get() = bytes?.let { it[2].toInt() and 0xFF } ?: 0

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcHeartRateAlarmConfig {
            return FcHeartRateAlarmConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder = apply {
            bytes[0] = if (enabled) 1 else 0
        }

        /**
         * Limits are kept within 0..255.
         */
        fun setUpperLimit(bpm: Int): Builder = apply {
            bytes[1] = bpm.coerceIn(0, 255).toByte()
        }

        /**
         * Clamped the same way as setUpperLimit: 300 becomes 255.
         */
        fun setLowerLimit(bpm: Int): Builder = apply {
            bytes[2] = bpm.coerceIn(0, 255).toByte()
        }
    }
}
