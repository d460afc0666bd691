/*
 * Reads and builds the 5-byte blood-pressure alarm record: getters read unsigned bytes from
 * BytesModel's array and the Builder writes them.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Blood-pressure alarm: byte 0 enabled, then upper and lower limits in mmHg (unsigned): bytes 1-2
 * systolic, bytes 3-4 diastolic.
 */
class FcBloodPressureAlarmConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 5
    }

    /**
     * The byte is signed, so only 1..127 counts as enabled; a null array reads as disabled.
     */
    val isEnabled: Boolean
        get() = (bytes?.get(0)?.toInt() ?: 0) > 0

    val sbpUpperLimit: Int
        get() = at(1)

    val sbpLowerLimit: Int
        get() = at(2)

    val dbpUpperLimit: Int
        get() = at(3)

    val dbpLowerLimit: Int
        get() = at(4)

    /**
     * Unsigned byte at i, or 0 when there are no bytes; 0xC8 reads as 200.
     */
    private fun at(i: Int) = bytes?.let { it[i].toInt() and 0xFF } ?: 0

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcBloodPressureAlarmConfig {
            return FcBloodPressureAlarmConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder = apply {
            bytes[0] = if (enabled) 1 else 0
        }

        /**
         * Limits are kept within 0..255.
         */
        fun setSbpLimit(upper: Int, lower: Int): Builder = apply {
            // Example: 300 is stored as 0xFF and reads back as 255; -5 is stored as 0.
            bytes[1] = upper.coerceIn(0, 255).toByte()
            bytes[2] = lower.coerceIn(0, 255).toByte()
        }

        fun setDbpLimit(upper: Int, lower: Int): Builder = apply {
            bytes[3] = upper.coerceIn(0, 255).toByte()
            bytes[4] = lower.coerceIn(0, 255).toByte()
        }
    }
}
