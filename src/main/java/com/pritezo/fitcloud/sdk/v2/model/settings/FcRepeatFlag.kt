/*
 * Encodes weekly repeat days as one bit per day in an Int mask and provides helpers to test or
 * change a day, either by its flag or by its index. The set helpers return a new mask and leave
 * the input unchanged, so callers must store the result.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import androidx.annotation.IntDef
import com.pritezo.fitcloud.sdk.util.FlagUtil
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@IntDef(
    FcRepeatFlag.MON,
    FcRepeatFlag.TUE,
    FcRepeatFlag.WED,
    FcRepeatFlag.THU,
    FcRepeatFlag.FRI,
    FcRepeatFlag.SAT,
    FcRepeatFlag.SUN,
)
@Retention(AnnotationRetention.BINARY)
annotation class FcRepeatFlag {
    companion object {
        /**
         * The days use bits 0 to 6, so one mask can combine them: MON or WED or FRI gives 0x15.
         */
        const val MON = 0x01
        const val TUE = 0x02
        const val WED = 0x04
        const val THU = 0x08
        const val FRI = 0x10
        const val SAT = 0x20
        const val SUN = 0x40

        /**
         * With repeat 0x15 and WED (0x04), the and gives 0x04, so the result is true. With TUE
         * (0x02) it gives 0, so the result is false.
         */
        fun isRepeatEnabled(repeat: Int, @FcRepeatFlag flag: Int): Boolean {
            return (repeat and flag) > 0
        }

        /**
         * Passes flag as the value to enable the day, or 0 to disable it, with flag as the third
         * argument in both cases.
         */
        fun setRepeatEnabled(repeat: Int, @FcRepeatFlag flag: Int, enabled: Boolean): Int {
            return if (enabled) FlagUtil.setFlag(repeat, flag, flag)
            else FlagUtil.setFlag(repeat, 0, flag)
        }

        /**
         * Index 0 is MON and index 6 is SUN. Any index outside 0..6 throws
         * ArrayIndexOutOfBoundsException.
         */
        fun isRepeatEnabledIndex(repeat: Int, index: Int): Boolean {
            val arr = intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)
            return (repeat and arr[index]) > 0
        }

        fun setRepeatEnabledIndex(repeat: Int, index: Int, enabled: Boolean): Int {
            val arr = intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)
            return if (enabled) FlagUtil.setFlag(repeat, arr[index], arr[index])
            else FlagUtil.setFlag(repeat, 0, arr[index])
        }
    }
}
