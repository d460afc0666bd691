/*
 * Lists the integer codes for a gesture and gravity sensor test result, annotated with IntDef so
 * that lint flags integers outside this set.
 */
package com.pritezo.fitcloud.sdk.v2.model.special

import androidx.annotation.IntDef

/**
 * Gesture & gravity sensor test result
 */
@IntDef(
    FcGgResult.SUCCESS,
    FcGgResult.ERROR_FLASH_WRITE,
    FcGgResult.ERROR_INTERRUPT,
    FcGgResult.ERROR_NOT_STARTED,
    FcGgResult.ERROR_UNKNOWN
)
@Retention(AnnotationRetention.BINARY)
annotation class FcGgResult {
    companion object {
        const val SUCCESS = 0
        const val ERROR_FLASH_WRITE = 1
        const val ERROR_INTERRUPT = 2
        const val ERROR_NOT_STARTED = 3
        /**
         * Set apart at 0xff (255) rather than following the sequential codes 0 to 3.
         */
        const val ERROR_UNKNOWN = 0xff
    }
}
