/*
 * Each function only forwards to its extension and adds no behaviour.
 */
package com.pritezo.fitcloud.sdk.connector

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

// The same operations as in ResponseOperations.kt, called with the connector as first argument.

fun noResponseOperation(connector: FcBaseConnector, packet: FcProtocolPacket): Completable {
    // Because the call has a receiver, it resolves to the one-argument extension, not back to this
    // function.
    return connector.noResponseOperation(packet)
}

fun singleResponseOperation(connector: FcBaseConnector, send: FcProtocolPacket, receive: FcProtocolPacket): Single<FcProtocolPacket> {
    return connector.singleResponseOperation(send, receive)
}
