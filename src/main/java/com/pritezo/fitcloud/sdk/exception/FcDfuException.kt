/*
 * Builds firmware-upgrade errors whose message reads "DFU <stage> error <code>", with ":
 * <message>" appended only when a message is given. The mode and process factories carry only a
 * code.
 */
package com.pritezo.fitcloud.sdk.exception

/**
 * A failed firmware upgrade. The factories name the stage that failed (environment, mode, file,
 * process); the code says what went wrong in that stage.
 */
class FcDfuException private constructor(kind: String, code: Int, message: String?, cause: Throwable?) :
    FcException("DFU $kind error $code" + (message?.let { ": $it" } ?: ""), cause) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun environment(code: Int, message: String? = null, cause: Throwable? = null): FcDfuException =
            FcDfuException("environment", code, message, cause)

        @JvmStatic
        fun mode(code: Int): FcDfuException = FcDfuException("mode", code, null, null)

        @JvmStatic
        fun file(code: Int, message: String?, cause: Throwable?): FcDfuException =
            FcDfuException("file", code, message, cause)

        @JvmStatic
        fun process(code: Int): FcDfuException = FcDfuException("process", code, null, null)
    }
}
