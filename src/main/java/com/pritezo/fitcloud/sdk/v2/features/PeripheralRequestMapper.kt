/*
 * Pulls the FcPeripheralRequest payload out of a message with a plain cast, which holds only
 * because PeripheralRequestFilter has already dropped every other message.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest

internal object PeripheralRequestMapper : (FcMessageInfo) -> FcPeripheralRequest {
    override fun invoke(message: FcMessageInfo): FcPeripheralRequest {
        return message.data as FcPeripheralRequest
    }
}
