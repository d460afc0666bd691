/*
 * Defines the exception raised when a GPS hot start fails, carrying one integer code whose
 * possible values are the constants in the companion.
 */
package com.pritezo.fitcloud.sdk.v2.exception

import com.pritezo.fitcloud.sdk.exception.FcException

class FcGpsHotStartException(val errorCode: Int) : FcException() {

    /**
     * Prints only the code, so errorCode 4 renders as "errorCode:4", with no message or stack text
     * from the parent type.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append("errorCode").append(':').append(errorCode)
        }.toString()
    }

    companion object {
        const val ERROR_DISCONNECTED = 0

        const val ERROR_UPDATING = 1

        const val ERROR_NOT_SUPPORT = 9

        const val ERROR_NOT_NECESSARY = 2

        const val ERROR_NOT_READY = 3

        const val ERROR_NO_LOCATION_INFO = 4

        const val ERROR_NO_EPO_INFO = 5

        const val ERROR_EPO_FILE = 6

        const val ERROR_REFRESH_FAIL = 7

        const val ERROR_REFRESH_TIMEOUT = 8
    }
}
