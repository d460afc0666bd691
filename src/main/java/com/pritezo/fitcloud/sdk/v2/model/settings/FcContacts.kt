package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * A contact on the watch. On the wire the name is cut to 64 bytes and the number to 32 (UTF-8).
 */
data class FcContacts(
    val name: String,
    val number: String,
)
