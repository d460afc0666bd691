/*
 * Keeps the health-monitor schedule as 7 bytes in memory and picks the 5- or 7-byte form only when
 * it is sent. compat brings both accepted input lengths to 7 for the model and its Builder, and
 * getProtocolBytes trims back to 5 for devices without the interval feature.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.util.increaseSizeTo
import com.pritezo.fitcloud.sdk.util.reduceSizeTo
import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Automatic health measurement. Layout as FcSedentaryConfig: byte 0 enabled, bytes 1-2 start,
 * bytes 3-4 end, bytes 5-6 the interval in minutes, each pair high byte first. Devices without
 * feature HEALTH_MONITOR_CONFIG_INTERVAL use the legacy 5 bytes without the interval.
 */
class FcHealthMonitorConfig(initBytes: ByteArray?) : BytesModel(FULL_LENGTH, compat(initBytes)) {

    companion object {
        const val LEGACY_LENGTH = 5
        const val FULL_LENGTH = 7

        /**
         * Any length other than 5 or 7, and null, gives null; a 6-byte input is dropped, not
         * padded.
         */
        internal fun compat(bytes: ByteArray?): ByteArray? = when (bytes?.size) {
            LEGACY_LENGTH -> increaseSizeTo(bytes, FULL_LENGTH)
            FULL_LENGTH -> bytes
            else -> null
        }

        /**
         * Limits the interval to 10..720 minutes.
         */
        fun clampInterval(interval: Int): Int = interval.coerceIn(10, 12 * 60)
    }

    /**
     * Without stored bytes, a zero-filled array of the device's length is sent.
     */
    override fun getProtocolBytes(deviceInfo: FcDeviceInfo): ByteArray {
        val full = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HEALTH_MONITOR_CONFIG_INTERVAL)
        val b = bytes ?: return ByteArray(if (full) FULL_LENGTH else LEGACY_LENGTH)
        // reduceSizeTo drops the interval pair, keeping bytes 0..4.
        return if (full) b else reduceSizeTo(b, LEGACY_LENGTH)
    }

    val isEnabled: Boolean
        get() = (bytes?.get(0)?.toInt() ?: 0) > 0

    /**
     * start and end go through clampMinute on every read, so stored values outside its range never
     * reach callers as they are.
     */
    val start: Int
        get() = bytes?.let { clampMinute(word(it, 1)) } ?: 0

    val end: Int
        get() = bytes?.let { clampMinute(word(it, 3)) } ?: 0

    /**
     * Legacy input reads its zero padding back as the lowest interval.
     */
    val interval: Int
        get() = bytes?.let { clampInterval(word(it, 5)) } ?: 0

    /**
     * Two bytes, high first: 0x01, 0xE0 gives 480.
     */
    private fun word(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) shl 8 or (b[i + 1].toInt() and 0xFF)

    /**
     * compat runs here too, so a Builder seeded with legacy bytes can write the interval at 5..6
     * without index errors.
     */
    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(FULL_LENGTH, compat(initBytes)) {

        fun create(): FcHealthMonitorConfig {
            return FcHealthMonitorConfig(bytes)
        }

        fun setEnabled(enabled: Boolean): Builder = apply {
            bytes[0] = if (enabled) 1 else 0
        }

        fun setStart(time: Int): Builder = apply { putWord(1, clampMinute(time)) }

        fun setEnd(time: Int): Builder = apply { putWord(3, clampMinute(time)) }

        // Example: 5 is stored as 10, 1000 as 720.
        fun setInterval(interval: Int): Builder = apply { putWord(5, clampInterval(interval)) }

        // Writes the low 16 bits high byte first; 720 becomes 0x02, 0xD0.
        private fun putWord(i: Int, value: Int) {
            bytes[i] = (value shr 8).toByte()
            bytes[i + 1] = value.toByte()
        }
    }
}
