/*
 * Accepts only messages typed PERIPHERAL_REQUEST whose payload is an FcPeripheralRequest, so the
 * mapper applied after it in observerPeripheralRequest can cast without failing.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest

internal object PeripheralRequestFilter : (FcMessageInfo) -> Boolean {
    override fun invoke(message: FcMessageInfo): Boolean {
        return message.type == FcMessageType.PERIPHERAL_REQUEST && message.data is FcPeripheralRequest
    }
}
