package com.pritezo.fitcloud.sdk.exception

/**
 * The connected device does not support the requested feature.
 */
class FcUnSupportFeatureException : FcException("feature not supported by the device")
