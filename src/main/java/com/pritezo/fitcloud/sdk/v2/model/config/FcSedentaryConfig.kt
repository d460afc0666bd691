/*
 * Holds the sedentary reminder settings as a 7-byte record and reads and writes its fields. Byte 0
 * holds two flag bits, bytes 1–2 the start time, bytes 3–4 the end time and bytes 5–6 the
 * interval, each as a big-endian 16-bit value. The Builder edits these bytes in place and create()
 * wraps them in a new config. getProtocolBytes then trims the record to the older 5-byte layout
 * for devices without the interval feature.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.util.increaseSizeTo
import com.pritezo.fitcloud.sdk.util.reduceSizeTo
import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * The constructor sends its input through compat before BytesModel sees it, so the full and legacy
 * sizes are both accepted.
 */
class FcSedentaryConfig(initBytes: ByteArray?) : BytesModel(
    FULL_LENGTH, compat(initBytes)
) {

    companion object {
        const val LEGACY_LENGTH = 5
        const val FULL_LENGTH = 7

        /**
         * @see [com.pritezo.fitcloud.sdk.util.FlagUtil]
         */
        const val ENABLED_FLAG = 0x01
        const val DND_FLAG = 0x02

        /**
         * A 5-byte legacy payload is widened to FULL_LENGTH through increaseSizeTo, a 7-byte
         * payload passes through unchanged, and any other size (for example 6) becomes null, so
         * those bytes are thrown away.
         */
        internal fun compat(bytes: ByteArray?): ByteArray? {
            if (bytes == null) return null
            return when (bytes.size) {
                LEGACY_LENGTH -> increaseSizeTo(bytes, FULL_LENGTH)
                FULL_LENGTH -> bytes
                else -> null
            }
        }

        /**
         * The value is kept within 10..720, so 5 becomes 10 and 1000 becomes 720; the getter and
         * the Builder setter both go through this.
         */
        fun clampInterval(interval: Int): Int {
            return interval.coerceIn(10, 12 * 60)
        }
    }

    override fun getProtocolBytes(deviceInfo: FcDeviceInfo): ByteArray {
        // Devices with SEDENTARY_CONFIG_INTERVAL take the full form, others only the legacy 5 bytes
        val full = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SEDENTARY_CONFIG_INTERVAL)
        // With no bytes, an all-zero array of the size the device expects is sent instead of null.
        return if (bytes == null) {
            if (full) ByteArray(FULL_LENGTH) else ByteArray(LEGACY_LENGTH)
        } else {
            // Legacy devices get only the first 5 bytes, so the interval in bytes 5–6 is never
            // sent to them.
            if (full) bytes else reduceSizeTo(bytes, LEGACY_LENGTH)
        }
    }

    val isEnabled: Boolean
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return false
            // toUByte() keeps a set high bit from sign-extending, so a byte of 0x83 reads as 131
            // rather than -125 before the flag test.
            return FlagUtil.isFlagEnabled(bytes[0].toUByte().toInt(), ENABLED_FLAG)
        }

    val isDNDEnabled: Boolean
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return false
            return FlagUtil.isFlagEnabled(bytes[0].toUByte().toInt(), DND_FLAG)
        }

    val start: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            // The high byte is shifted 8 bits and ORed with the low byte, so bytes 0x02, 0x1C give
            // 540, which is then passed through clampTime.
            return BytesModel.clampTime(bytes[1].toUByte().toInt() shl 8 or bytes[2].toUByte().toInt())
        }

    val end: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return BytesModel.clampTime(bytes[3].toUByte().toInt() shl 8 or bytes[4].toUByte().toInt())
        }

    val interval: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return clampInterval(bytes[5].toUByte().toInt() shl 8 or bytes[6].toUByte().toInt())
        }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(FULL_LENGTH, compat(initBytes)) {

        fun create(): FcSedentaryConfig {
            return FcSedentaryConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder {
            // Each setter reads the whole flag byte and changes only its own bit, so setEnabled
            // and setDNDEnabled can be called in either order without undoing each other.
            val flag = bytes[0].toUByte().toInt()
            if (enabled) {
                bytes[0] = FlagUtil.addFlag(flag, ENABLED_FLAG).toByte()
            } else {
                bytes[0] = FlagUtil.clearFlag(flag, ENABLED_FLAG).toByte()
            }
            return this
        }

        fun setDNDEnabled(enabled: Boolean): Builder {
            val flag = bytes[0].toUByte().toInt()
            if (enabled) {
                bytes[0] = FlagUtil.addFlag(flag, DND_FLAG).toByte()
            } else {
                bytes[0] = FlagUtil.clearFlag(flag, DND_FLAG).toByte()
            }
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

        fun setInterval(interval: Int): Builder {
            // The clamped value is split big-endian: 720 is stored as 0x02 in byte 5 and 0xD0 in
            // byte 6.
            clampInterval(interval).let {
                bytes[5] = (it shr 8).toUByte().toByte()
                bytes[6] = (it.toUByte()).toByte()
            }
            return this
        }

    }
}
