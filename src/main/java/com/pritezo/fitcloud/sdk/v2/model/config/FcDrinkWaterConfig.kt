package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Layout: byte 0 enabled, bytes 1-2 interval, 3-4 start, 5-6 end, each pair high byte first.
 * LENGTH is 9 but only bytes 0 to 6 are used here.
 */
class FcDrinkWaterConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    val isEnabled: Boolean
        get() {
            val b = bytes ?: return false
            // Bytes are signed, so a raw value of 0x80 or above reads as disabled.
            return b[0] > 0
        }

    /**
     * Reminder interval. Range 30 - 180
     */
    val interval: Int
        get() {
            val b = bytes ?: return 0
            // High byte first, e.g. 0x00 0x5A gives 90. The stored value is clamped, so device
            // values outside the range read as 30 or 180.
            return clampInterval(b[1].toInt() and 0xFF shl 8 or (b[2].toInt() and 0xFF))
        }

    /**
     * Specifies the start time for setting the drinking water alarm in minutes, [BytesModel.clampMinute]
     */
    val start: Int
        get() {
            val b = bytes ?: return 0
            return clampMinute(b[3].toInt() and 0xFF shl 8 or (b[4].toInt() and 0xFF))
        }

    /**
     * Specifies the end time for setting the drinking water alarm in minutes, [BytesModel.clampMinute]
     */
    val end: Int
        get() {
            val b = bytes ?: return 0
            return clampMinute(b[5].toInt() and 0xFF shl 8 or (b[6].toInt() and 0xFF))
        }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcDrinkWaterConfig {
            return FcDrinkWaterConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder {
            bytes[0] = if (enabled) 1.toByte() else 0.toByte()
            return this
        }

        /**
         * Reminder interval. Range 30 - 180
         */
        fun setInterval(interval: Int): Builder {
            val clampedInterval = clampInterval(interval)
            // The value is clamped before splitting, e.g. 120 is stored as 0x00 0x78.
            bytes[1] = (clampedInterval shr 8 and 0xFF).toByte()
            bytes[2] = (clampedInterval and 0xFF).toByte()
            return this
        }

        /**
         * Specifies the start time for setting the drinking water alarm in minutes, [BytesModel.clampMinute]
         */
        fun setStart(time: Int): Builder {
            val minute = clampMinute(time)
            bytes[3] = (minute shr 8 and 0xFF).toByte()
            bytes[4] = (minute and 0xFF).toByte()
            return this
        }

        /**
         * Specifies the end time for setting the drinking water alarm in minutes, [BytesModel.clampMinute]
         */
        fun setEnd(time: Int): Builder {
            val minute = clampMinute(time)
            bytes[5] = (minute shr 8 and 0xFF).toByte()
            bytes[6] = (minute and 0xFF).toByte()
            return this
        }
    }

    companion object {
        const val LENGTH = 9

        /**
         * Values below 30 become 30 and values above 180 become 180. Readers and the builder share
         * this rule, so a stored interval always reads back unchanged.
         */
        fun clampInterval(interval: Int): Int {
            return when {
                interval < 30 -> 30
                interval > 180 -> 180
                else -> interval
            }
        }
    }
}
