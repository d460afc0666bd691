/*
 * Sends a fixed list of packets one after another in a single run and completes after the last
 * send returns. The first send that throws ends the run with that error, and the remaining packets
 * are not sent; an empty list completes at once.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Sends the packets in order within one run, so no other operation comes between them, and
 * completes once the last one is acknowledged.
 */
class FcGroupNoResponseOperation(private val packets: List<FcProtocolPacket>) : FcProtocolOperation<Unit>() {

    override fun protectedRun(
        emitter: ObservableEmitter<Unit>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)
        try {
            for (packet in packets) {
                // Stops between packets once the caller has disposed.
                if (emitter.isDisposed) return
                fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
            }
            wrapper.onComplete()
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }
}
