/*
 * Adapts the connector's generic queue into Completable and Single results for the two simplest
 * exchanges. A new operation object is built for each call, but nothing is queued until the result
 * is subscribed, and each subscription queues it again.
 */
package com.pritezo.fitcloud.sdk.connector

import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single

/**
 * Queues one send that needs no reply; completes once the device has acknowledged it.
 */
fun FcBaseConnector.noResponseOperation(packet: FcProtocolPacket): Completable {
    return operation(FcNoResponseOperation(packet)).ignoreElements()
}

/**
 * Queues [send] and emits the first packet whose cmd and key equal those of [receive]; fails with
 * a TimeoutException when none comes within [FcAbsResponseOperation.RESPONSE_TIMEOUT_SECONDS].
 */
fun FcBaseConnector.singleResponseOperation(send: FcProtocolPacket, receive: FcProtocolPacket): Single<FcProtocolPacket> {
    // singleOrError passes on the one packet; a send failure or the timeout reaches the Single as
    // its error.
    return operation(SingleResponseOperation(send, receive)).singleOrError()
}

private class SingleResponseOperation(
    private val send: FcProtocolPacket,
    private val receive: FcProtocolPacket
) : FcAbsResponseOperation<FcProtocolPacket>() {

    override fun getSend(): FcProtocolPacket = send

    override fun getReceive(): FcProtocolPacket = receive

    /**
     * The identity transformer makes the base class emit the matching packet itself, where a null
     * compose would complete empty.
     */
    override var receiveCompose: ObservableTransformer<FcProtocolPacket, FcProtocolPacket>? =
        ObservableTransformer { it }
}
