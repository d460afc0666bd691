package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest

internal object PeripheralRequestFilter : (FcMessageInfo) -> Boolean {
    /**
     * Both checks are needed so the cast in PeripheralRequestMapper cannot fail afterwards.
     */
    override fun invoke(it: FcMessageInfo): Boolean {
        // 10002 is the message type carrying peripheral requests
        return it.type == 10002 && it.data is FcPeripheralRequest
    }
}
