package com.pritezo.fitcloud.sdk.v2.utils

/**
 * Wraps a possibly null value in a non-null object. Equality and hashing follow the wrapped value.
 */
data class Optional<T>(val value: T?)
