package com.pritezo.fitcloud.sdk.exception

/**
 * The device refused to start the G-sensor stream.
 */
class FcGSensorStartFailedException : FcException("G-sensor start failed")
