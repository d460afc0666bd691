package com.pritezo.fitcloud.sdk.v2.model.special

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationTarget

/**
 * Peripheral response for m-ser implementation
 *
 * @param peripheral Peripheral type used for the response
 * @param responseType The type of the response
 */
class FcPeripheralResponse(
    val peripheral: FcPeripheral,
    @ResponseType val responseType: Int
) {

    /**
     * The response type
     */
    @IntDef(
        ResponseType.SUCCESS,
        ResponseType.NOT_EXIST,
        ResponseType.UN_SUPPORT,
        ResponseType.OFFLINE_OR_TIMEOUT,
        ResponseType.BUSY,
        ResponseType.UNKNOWN
    )
    /**
     * These targets match the responseType constructor parameter and its backing field.
     */
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.BINARY)
    annotation class ResponseType {
        /**
         * 0 is success, 1 to 4 name specific failures, and 0xff (255) stands for any other error,
         * the same layout as FcGgResult.
         */
        companion object {
            /**
             * Start successfully
             */
            const val SUCCESS = 0

            /**
             * No peripheral
             */
            const val NOT_EXIST = 1

            /**
             * Unsupported command
             */
            const val UN_SUPPORT = 2

            /**
             * Offline or connection timeout
             */
            const val OFFLINE_OR_TIMEOUT = 3

            /**
             * Busy
             */
            const val BUSY = 4

            /**
             * Unknown error
             */
            const val UNKNOWN = 0xff
        }
    }

}
