/*
 * Starts the G-sensor and streams its raw byte data. protectedRun first subscribes to incoming
 * packets and only then sends the start packet, so a quick reply is not missed. The first packet
 * passing GSensorStartAckFilter goes to GSensorStartResultMapper, which switches the stream over
 * to raw data. When the stream ends, fails or is disposed, receiveRawData is cleared and a stop
 * packet is sent.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.concurrent.TimeUnit

internal class GSensorStartOperation : FcProtocolOperation<ByteArray>() {

    companion object {
        /**
         * Clears receiveRawData before sending the stop packet. stopAfterDispose does the same
         * work on the dispose path, because doOnTerminate does not run on dispose.
         */
        fun stopAfterTerminate(
            fcProtocolQueue: FcProtocolQueue,
            releaseSemaphore: FcReleaseSemaphore
        ) {
            fcProtocolQueue.receiveRawData = false
            //Stop G-sensor
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(
                    5,
                    50
                ), releaseSemaphore
            )
        }

        fun stopAfterDispose(
            fcProtocolQueue: FcProtocolQueue,
            releaseSemaphore: FcReleaseSemaphore
        ) {
            fcProtocolQueue.receiveRawData = false
            //Stop G-sensor
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(
                    5,
                    50
                ), releaseSemaphore
            )
        }
    }

    override fun protectedRun(
        emitter: ObservableEmitter<ByteArray>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        // The 15 second timeout comes before firstOrError, so it only limits the wait for the
        // reply. If no matching packet arrives in time, the stream errors and stopAfterTerminate
        // still runs.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(GSensorStartAckFilter)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .flatMapObservable(GSensorStartResultMapper(fcProtocolQueue))
            .doOnTerminate { stopAfterTerminate(fcProtocolQueue, releaseSemaphore) }
            .doOnDispose { stopAfterDispose(fcProtocolQueue, releaseSemaphore) }
            .subscribe(wrapper)

        try {
            //Start G-sensor
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(
                    5,
                    49
                ), releaseSemaphore
            )
        } catch (e: Exception) {
            // A failed send is routed to the same wrapper that receives the stream's events.
            wrapper.onError(e)
        }
    }
}
