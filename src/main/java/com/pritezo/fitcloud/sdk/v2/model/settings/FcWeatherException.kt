/*
 * Defines the codes for weather failures caused by location access and an IntDef annotation so
 * lint checks Ints annotated with it.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@IntDef(
    FcWeatherException.LOCATION_NO_PERMISSION, FcWeatherException.LOCATION_DISABLED
)
@Retention(AnnotationRetention.BINARY)
annotation class FcWeatherException {
    companion object {
        /**
         * 没有定位权限
         */
        const val LOCATION_NO_PERMISSION = 1

        /**
         * 定位开关关闭
         */
        const val LOCATION_DISABLED = 2
    }
}
