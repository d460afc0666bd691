package com.pritezo.fitcloud.sdk.exception

/**
 * Base of the SDK's own errors.
 */
open class FcException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
