package com.pritezo.fitcloud.sdk.exception

/**
 * The device refused the login; [code] is its non-zero result code.
 */
class FcAuthException(code: Int) : FcException("auth failed, result code $code")
