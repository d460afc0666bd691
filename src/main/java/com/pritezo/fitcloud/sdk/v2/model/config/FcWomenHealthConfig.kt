/*
 * Holds women's health settings as a 10-byte record: the mode, remind advance, remind time
 * (big-endian, bytes 2–3), duration, cycle, a packed date of the latest period (bytes 6–7), end
 * day and pregnancy remind type. The getters decode bytes as unsigned values and return 0 or false
 * when no bytes are present. The Builder writes each field into its byte or bytes, and create()
 * wraps the result in a new config.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import java.util.Calendar

class FcWomenHealthConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 10
    }

    @get:Mode
    val mode: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[0].toUByte().toInt()
        }

    val menstruationRemindAdvance: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[1].toUByte().toInt()
        }

    val remindTime: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return BytesModel.clampTime(bytes[2].toUByte().toInt() shl 8 or bytes[3].toUByte().toInt())
        }

    val menstruationDuration: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[4].toUByte().toInt()
        }

    val menstruationCycle: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[5].toUByte().toInt()
        }

    /**
     * The date is packed into 16 bits: bits 6–1 of byte 6 hold year minus 2000 (0–63), byte 6 bit
     * 0 and byte 7 bits 7–5 form a 4-bit month, and byte 7 bits 4–0 hold the day. For 0x30, 0x6F
     * this gives year 24, month 3 and day 15, so 15 March 2024. Only YEAR, MONTH and DATE are set
     * on the given Calendar; with no bytes it is left untouched.
     */
    fun getMenstruationLatest(canceler: Calendar) {
        @Suppress("NAME_SHADOWING")
        val bytes = bytes ?: return
        val year: Int = (bytes[6].toUByte().toInt() and 0x7e) shr 1
        val month: Int = ((bytes[6].toUByte().toInt() and 0x01) shl 3) or ((bytes[7].toUByte().toInt() shr 5) and 0x07)
        val day: Int = (bytes[7].toUByte().toInt()) and 0x1f
        canceler.set(Calendar.YEAR, year + 2000)
        // Calendar months start at 0, so the stored 1-based month is reduced by one here.
        canceler.set(Calendar.MONTH, month - 1)
        canceler.set(Calendar.DATE, day)
    }

    val menstruationEndDay: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[8].toUByte().toInt()
        }

    @get:RemindType
    val pregnancyRemindType: Int
        get() {
            @Suppress("NAME_SHADOWING")
            val bytes = bytes ?: return 0
            return bytes[9].toUByte().toInt()
        }

    /**
     * Mode and RemindType only name the allowed int values; nothing checks them, so setMode stores
     * any int it is given.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class Mode {
        companion object {
            const val NONE = 0
            const val MENSTRUATION = 1
            const val PREGNANCY_PREPARE = 2
            const val PREGNANCY = 3
        }
    }

    @Retention(AnnotationRetention.BINARY)
    annotation class RemindType {
        companion object {
            const val PREGNANCY_DAYS = 0
            const val DUE_DAYS = 1
        }
    }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcWomenHealthConfig {
            return FcWomenHealthConfig(bytes)
        }

        fun setMode(@Mode mode: Int): Builder {
            bytes[0] = mode.toByte()
            return this
        }

        fun setMenstruationRemindAdvance(value: Int): Builder {
            // These single-byte setters keep only the low 8 bits, so 300 is stored as 44, and the
            // getter later returns 44.
            bytes[1] = value.toByte()
            return this
        }

        fun setRemindTime(time: Int): Builder {
            clampTime(time).let {
                bytes[2] = (it shr 8).toUByte().toByte()
                bytes[3] = (it.toUByte()).toByte()
            }
            return this
        }

        fun setMenstruationDuration(value: Int): Builder {
            bytes[4] = value.toByte()
            return this
        }

        fun setMenstruationCycle(value: Int): Builder {
            bytes[5] = value.toByte()
            return this
        }

        fun setMenstruationLatest(canceler: Calendar): Builder {
            // The year must fall within 2000–2063 to fit the 6-bit field; other years are cut down
            // by the 0x7e mask.
            val year = canceler.get(Calendar.YEAR) - 2000
            val month = canceler.get(Calendar.MONTH) + 1
            val day = canceler.get(Calendar.DATE)
            // Encoding mirrors getMenstruationLatest: for 2024-03-15, byte 6 becomes (24 shl 1) or
            // 0 = 0x30 and byte 7 becomes (3 shl 5) or 15 = 0x6F; for December, month 12 puts 1 in
            // byte 6 bit 0 and 4 in byte 7 bits 7–5.
            bytes[6] = (((year shl 1) and 0x7e) or ((month shr 3) and 0x01)).toByte()
            bytes[7] = (((month and 0x07) shl 5) or (day and 0x1f)).toByte()
            return this
        }

        fun setMenstruationEndDay(value: Int): Builder {
            bytes[8] = value.toByte()
            return this
        }

        fun setPregnancyRemindType(@RemindType value: Int): Builder {
            bytes[9] = value.toByte()
            return this
        }
    }
}
