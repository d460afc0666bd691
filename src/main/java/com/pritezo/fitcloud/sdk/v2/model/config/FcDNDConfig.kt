/*
 * Do-not-disturb settings in a 6-byte packet: two enable bytes, then a start and an end minute of
 * day. Each time is stored as two big-endian bytes, and clampMinute is applied both when writing
 * and when reading.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * DND (Do not disturb mode)
 */
class FcDNDConfig : BytesModel {

    companion object {
        private const val LENGTH = 6
    }

    constructor(initBytes: ByteArray?) : super(LENGTH, initBytes)

    val isEnabledAllDay
        get() = bytes?.get(0)?.toInt()?.let {
            // The byte is signed, so only values 1 to 127 count as enabled.
            it > 0
        }
            ?: false

    val isEnabledPeriodTime
        get() = bytes?.get(1)?.toInt()?.let {
            it > 0
        }
            ?: false

    val start
        get() = bytes?.let {
            // High byte then low byte; 0xFF 0xFF gives 65535, which is clamped to 1439. A
            // simulated model reads 0.
            BytesModel.clampMinute((it[2].toInt() and 0xff) shl 8 or (it[3].toInt() and 0xff))
        } ?: 0

    val end
        get() = bytes?.let {
            BytesModel.clampMinute((it[4].toInt() and 0xff) shl 8 or (it[5].toInt() and 0xff))
        } ?: 0

    class Builder(initBytes: ByteArray? = null) : BytesModelBuilder(LENGTH, initBytes) {

        fun create() = FcDNDConfig(bytes)

        fun setEnableAllDay(enabled: Boolean): Builder = apply {
            bytes[0] = if (enabled) 1.toByte() else 0.toByte()
        }

        fun setEnabledPeriodTime(enabled: Boolean): Builder = apply {
            bytes[1] = if (enabled) 1.toByte() else 0.toByte()
        }

        fun setStart(time: Int): Builder = apply {
            val minute = BytesModel.clampMinute(time)
            // Example: 1350 (22:30) is stored as 0x05 then 0x46.
            bytes[2] = (minute shr 8 and 0xff).toByte()
            bytes[3] = (minute and 0xff).toByte()
        }

        fun setEnd(time: Int): Builder = apply {
            val minute = BytesModel.clampMinute(time)
            bytes[4] = (minute shr 8 and 0xff).toByte()
            bytes[5] = (minute and 0xff).toByte()
        }
    }
}
