/*
 * Reads and builds the one-byte protection reminder record on BytesModel.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Protection reminder: a single byte, non-zero when enabled.
 */
class FcProtectionReminderConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    companion object {
        const val LENGTH = 1
    }

    /**
     * A byte 0 of 1..127 reads true; null bytes read false.
     */
    val isEnabled: Boolean
        get() = (bytes?.get(0)?.toInt() ?: 0) > 0

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcProtectionReminderConfig {
            return FcProtectionReminderConfig(bytes)
        }

        /**
         * Writes 1 or 0, which isEnabled reads back as true or false.
         */
        fun setEnabled(enabled: Boolean): Builder = apply {
            bytes[0] = if (enabled) 1 else 0
        }
    }
}
