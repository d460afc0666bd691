package com.pritezo.fitcloud.sdk.exception

/**
 * The device reported a failed real-time temperature measurement with the given result code.
 */
class FcTemperatureRealTimeException(code: Int) : FcException("temperature measurement failed, result code $code")
