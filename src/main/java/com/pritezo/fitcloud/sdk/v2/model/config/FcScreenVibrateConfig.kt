/*
 * Reads and builds the 2-byte screen and vibration level record, reading bytes unsigned and
 * clamping on write.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Screen and vibration levels: byte 0 the screen brightness level, byte 1 the vibration strength
 * level, both unsigned.
 */
class FcScreenVibrateConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 2
    }

    /**
     * 0 with no bytes; 0xFF reads as 255, not -1.
     */
    val brightness: Int
        get() = bytes?.let { it[0].toInt() and 0xFF } ?: 0

    val vibrate: Int
        get() = bytes?.let { it[1].toInt() and 0xFF } ?: 0

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcScreenVibrateConfig {
            return FcScreenVibrateConfig(bytes)
        }

        /**
         * Levels are kept within 0..255.
         */
        fun setBrightness(level: Int): Builder = apply {
            bytes[0] = level.coerceIn(0, 255).toByte()
        }

        /**
         * Clamped the same way as setBrightness: -3 becomes 0, 400 becomes 255.
         */
        fun setVibrate(level: Int): Builder = apply {
            bytes[1] = level.coerceIn(0, 255).toByte()
        }
    }
}
