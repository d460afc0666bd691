/*
 * Base for fixed-length, byte-backed device models. A model keeps its packet array, or null when
 * simulated. Subclass getters read fields from that array and fall back to zero or false when it
 * is null. The paired BytesModelBuilder edits a non-null array and passes it to the model's
 * constructor. The last packet byte holds flags, which the model and its builder both access
 * through FlagUtil.
 */
package com.pritezo.fitcloud.sdk.v2.model

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.util.FlagUtil
import com.pritezo.fitcloud.sdk.util.matchOrDefault
import com.pritezo.fitcloud.sdk.util.matchOrNull
import com.pritezo.fitcloud.sdk.v2.features.isNullOrEmpty
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo

abstract class BytesModel {

    companion object MinuteOfDayHelper {
        const val MIN_MINUTE = 0
        /**
         * 1439, the last minute of a day; clampMinute maps 1500 to 1439 and -5 to 0.
         */
        const val MAX_MINUTE = 60 * 24 - 1

        fun clampMinute(time: Int): Int {
            return when {
                time < MIN_MINUTE -> MIN_MINUTE
                time > MAX_MINUTE -> MAX_MINUTE
                else -> time
            }
        }

        fun clampTime(time: Int) = clampMinute(time)
    }

    private val packetLength: Int
    internal val bytes: ByteArray?

    internal constructor(packetLength: Int, initBytes: ByteArray?) {
        this.packetLength = packetLength
        // Stored as matchOrNull returns it for this packet length; a null result makes the model
        // simulated.
        this.bytes = initBytes.matchOrNull(packetLength)
    }

    fun getBytes(): ByteArray? {
        return bytes
    }

    fun isFlagEnabledInternal(flag: Int): Boolean {
        return bytes?.run {
            // Reads the flag from the last packet byte; a simulated model reports false.
            FlagUtil.isFlagEnabled(this, packetLength - 1, flag)
        }
            ?: false
    }

    fun getHexStr(start: Int, size: Int): String {
        var hexBytes = bytes
        if (hexBytes == null) {
            // Simulated model: all-zero bytes of the requested size
            hexBytes = ByteArray(size)
        } else if (start != 0 || size != hexBytes.size) {
            val slice = ByteArray(size)
            java.lang.System.arraycopy(hexBytes, start, slice, 0, size)
            hexBytes = slice
        }
        return BytesUtil.internalBytes2HexStr(hexBytes)
    }

    internal open fun getProtocolBytes(deviceInfo: FcDeviceInfo): ByteArray {
        // Returns the held array itself, not a copy, or a zero-filled packet when simulated.
        return bytes ?: ByteArray(packetLength)
    }

    fun copyBytes(): ByteArray? {
        // A fresh copy, so a builder made from it cannot change this model's array; null when
        // simulated or empty.
        return bytes.takeIf { !it.isNullOrEmpty() }?.let {
            val copy = ByteArray(it.size)
            java.lang.System.arraycopy(it, 0, copy, 0, it.size)
            copy
        }
    }

    override fun toString(): String {
        return getHexStr(0, packetLength)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal only for the same runtime class with equal contents or both simulated; hashCode
        // matches this by using the content hash or 0.
        if (javaClass != other?.javaClass) return false
        other as BytesModel
        if (bytes != null) {
            if (other.bytes == null) return false
            if (!bytes.contentEquals(other.bytes)) return false
        } else if (other.bytes != null) return false
        return true
    }

    override fun hashCode(): Int {
        return bytes?.contentHashCode() ?: 0
    }

    val isSimulated: Boolean
        get() = bytes == null

    abstract class BytesModelBuilder {
        private val packetLength: Int
        val bytes: ByteArray

        constructor(packetLength: Int, initBytes: ByteArray?) {
            this.packetLength = packetLength
            this.bytes = initBytes.matchOrDefault(packetLength)
        }

        fun setFlagEnabledInternal(flag: Int, enabled: Boolean) {
            FlagUtil.setFlagEnabled(bytes, packetLength - 1, flag, enabled)
        }
    }
}
