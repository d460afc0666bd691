/*
 * Int codes for exercise types, which sportTimeId in FcSportRealTimeData refers to.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

@Retention(AnnotationRetention.BINARY)
annotation class FcSportRealTimeType {
    companion object {
        const val RIDE = 4
        const val OUTDOOR = 8
        const val WALK = 16
        const val CLIMB = 20
    }
}
