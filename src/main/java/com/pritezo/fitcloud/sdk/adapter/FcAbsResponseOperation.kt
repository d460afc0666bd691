/*
 * Base for operations that send one packet and may wait for a reply. protectedRun subscribes to
 * the queue's incoming packets, filtered on the reply template's cmd and key, before it sends, so
 * a reply that arrives during the send is still caught. The reply stream decides when the wrapper
 * terminates, or the send itself does when there is no template. The wrapper's first terminal
 * event releases the semaphore that lets the connector start its next operation.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableTransformer
import java.util.concurrent.TimeUnit

/**
 * Sends [getSend] and, unless [getReceive] is null, waits for the first packet with the same cmd
 * and key as [getReceive] and emits what [receiveCompose] makes of it. Without a reply template,
 * or without a compose, the operation completes without an item. Both packets are built when the
 * operation runs.
 */
abstract class FcAbsResponseOperation<T : Any> : FcProtocolOperation<T>() {

    companion object {
        /**
         * Measured from the subscription to the first matching packet; if none arrives in time,
         * the operation fails with a TimeoutException.
         */
        const val RESPONSE_TIMEOUT_SECONDS = 15L
    }

    abstract fun getSend(): FcProtocolPacket

    abstract fun getReceive(): FcProtocolPacket?

    open var receiveCompose: ObservableTransformer<FcProtocolPacket, T>? = null

    override fun protectedRun(
        emitter: ObservableEmitter<T>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)
        val template = getReceive()
        if (template != null) {
            val compose = receiveCompose
            val reply = fcProtocolQueue.receiveProtocolPacket()
                .filter { it.cmdId == template.cmdId && it.keyId == template.keyId }
                .timeout(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .take(1)
            (if (compose != null) reply.compose(compose) else reply.ignoreElements().toObservable())
                .subscribe(wrapper)
        }
        try {
            fcProtocolQueue.sendProtocolPacket(getSend(), releaseSemaphore)
            if (template == null) {
                wrapper.onComplete()
            }
        } catch (e: Exception) {
            // A send failure also ends the reply subscription, because the emitter disposes the
            // disposable it was given when it terminates.
            wrapper.onError(e)
        }
    }
}
