/*
 * Adds a null-or-empty check for nullable byte arrays that also narrows the type.
 */
package com.pritezo.fitcloud.sdk.v2.features

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * True when the array is null or has no bytes; false proves it non-null to the compiler.
 */
@OptIn(ExperimentalContracts::class)
fun ByteArray?.isNullOrEmpty(): Boolean {
    // After a false result, callers can use the array without !!.
    contract {
        returns(false) implies (this@isNullOrEmpty != null)
    }
    return this == null || this.isEmpty()
}
