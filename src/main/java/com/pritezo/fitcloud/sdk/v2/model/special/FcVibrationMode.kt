/*
 * Groups three integer vibration-mode codes in an annotation that stays in compiled classes but is
 * not visible to runtime reflection.
 */
package com.pritezo.fitcloud.sdk.v2.model.special

@Retention(AnnotationRetention.BINARY)
annotation class FcVibrationMode {
    companion object {
        const val SINGLE_SHORT = 0
        const val SINGLE_LONG = 1
        const val REPEAT = 2
    }
}
