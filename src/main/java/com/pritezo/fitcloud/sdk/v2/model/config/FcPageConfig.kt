/*
 * Wraps a 4-byte page bit set and passes reads and writes to BytesModel's flag helpers.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.BytesModel

/**
 * Which pages the watch shows: one bit per page, positions 0..31 over 4 bytes (bit 0 in the last
 * byte), the same positions as the page block of FcDeviceInfo.
 */
class FcPageConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    /**
     * Unlike FcNotificationConfig.Flag, this Flag names no values, so any Int reaches the bit
     * helper.
     */
    fun isFlagEnabled(@Flag flag: Int): Boolean {
        return isFlagEnabledInternal(flag)
    }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcPageConfig {
            return FcPageConfig(bytes)
        }

        /**
         * Sets or clears one page bit and returns this, so calls chain before create.
         */
        fun setFlagEnabled(@Flag flag: Int, enabled: Boolean): Builder {
            setFlagEnabledInternal(flag, enabled)
            return this
        }
    }

    /**
     * A page's bit position, 0..31.
     */
    @Retention(AnnotationRetention.BINARY)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class Flag

    companion object {
        /**
         * 4 bytes, 32 page bits.
         */
        const val LENGTH = 4
    }
}
