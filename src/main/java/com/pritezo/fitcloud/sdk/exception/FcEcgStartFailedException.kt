package com.pritezo.fitcloud.sdk.exception

/**
 * The device refused to start the ECG measurement.
 */
class FcEcgStartFailedException : FcException("ECG start failed")
