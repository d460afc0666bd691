package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import io.reactivex.rxjava3.core.Observable

/**
 * Observe messages of the connector as [FcMessageInfo]
 */
fun FcBaseConnector.observerFcMessage(): Observable<FcMessageInfo> {
    // A message that is not an FcMessageInfo fails the stream with ClassCastException.
    return observerMessage().map {
        it as FcMessageInfo
    }
}
