package com.pritezo.fitcloud.sdk.v2.model.special

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationTarget

/**
 * Peripheral request for m-ser implementation
 *
 * @param peripheral Peripheral type used for the request
 * @param requestType The type of the request
 */
data class FcPeripheralRequest(
    val peripheral: FcPeripheral,
    @RequestType val requestType: Int
) {

    /**
     * The request type
     */
    @IntDef(
        RequestType.START,
        RequestType.STOP,
        RequestType.PAUSE,
        RequestType.RESUME
    )
    /**
     * These targets match where requestType carries the annotation: the constructor parameter and
     * its backing field.
     */
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.BINARY)
    annotation class RequestType {
        companion object {
            /**
             * STOP is 0 and START is 1, unlike the IntDef listing order.
             */
            const val STOP = 0
            const val START = 1
            const val PAUSE = 2
            const val RESUME = 3
        }
    }

}
