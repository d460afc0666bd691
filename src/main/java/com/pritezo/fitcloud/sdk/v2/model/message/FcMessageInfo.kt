/*
 * Wraps a device message's type code and optional payload; codes below 10000 count as public,
 * others private.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

class FcMessageInfo(
    @FcMessageType val type: Int,
    /**
     * 消息携带的附加内容data,没有时值为null
     */
    val data: Any? = null
) {

    /**
     * 设备发出的“公共”消息。
     * 另一种为“私有”消息（type>=10000）。
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun isPublicMessage(): Boolean {
        return type < 10000
    }
}
