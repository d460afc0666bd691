/*
 * Int codes for kinds of health data; the BINARY retention keeps the annotation in class files but
 * hides it from reflection.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

@Retention(AnnotationRetention.BINARY)
annotation class FcHealthDataType {
    /**
     * Each code is a distinct power of two, so each one has its own bit.
     */
    companion object {
        const val HEART_RATE = 1
        const val OXYGEN = 2
        const val BLOOD_PRESSURE = 4

        @Deprecated("No device support anymore")
        const val RESPIRATORY_RATE = 8
        const val ECG = 16
        const val TEMPERATURE = 32
        const val PRESSURE = 64
    }
}
