/*
 * Streams accelerometer readings from the device. protectedRun listens for the start reply
 * 0x05/0x59, sends the start command 0x05/0x58, and once it is accepted switches the queue to raw
 * frames with no practical time limit. GSensorDataParser decodes each raw frame, and termination
 * or disposal disables raw reception and sends 0x05/0x5B.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.concurrent.TimeUnit

class GSensorOperation : FcProtocolOperation<FcGSensorData>() {

    private fun stopAfterTerminate(fcProtocolQueue: FcProtocolQueue, releaseSemaphore: FcReleaseSemaphore) {
        fcProtocolQueue.setReceiveRawData(false)
        fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x05, 0x5B), releaseSemaphore)
    }

    private fun stopAfterDispose(fcProtocolQueue: FcProtocolQueue, releaseSemaphore: FcReleaseSemaphore) {
        fcProtocolQueue.setReceiveRawData(false)
        fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x05, 0x5B), releaseSemaphore)
    }

    override fun protectedRun(emitter: ObservableEmitter<FcGSensorData>, releaseSemaphore: FcReleaseSemaphore, fcProtocolQueue: FcProtocolQueue) {
        val emitterWrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        // Subscribed before the start command is sent, so a reply arriving right after the send is
        // still observed. With no reply within 15 seconds, the stream errors.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(GSensorStartFilter).timeout(15, TimeUnit.SECONDS)
            .firstOrError()

            .flatMapObservable {
                it.keyData?.let { keyData ->
                    if (keyData.isNotEmpty()) {
                        // Key data must be non-empty with 1 as its first byte. Otherwise a start
                        // failure or format error ends the stream, which still passes through
                        // doOnTerminate and sends the stop command.
                        if (keyData[0] == 1.toByte()) {
                            //enable raw data
                            fcProtocolQueue.setReceiveRawData(true)
                            //raw data long receive time
                            fcProtocolQueue.receiveProtocolRaw()
                                .take(Long.MAX_VALUE, TimeUnit.SECONDS)
                        } else {
                            throw FcGSensorStartFailedException()
                        }
                    } else {
                        throw FcFormatException(it)
                    }
                } ?: throw FcFormatException(it)
            }
            .doOnTerminate {
                stopAfterTerminate(fcProtocolQueue, releaseSemaphore)
            }
            .doOnDispose {
                stopAfterDispose(fcProtocolQueue, releaseSemaphore)
            }
            .map(GSensorDataParser)
            .subscribe(emitterWrapper)

        try {
            // A send failure goes to the wrapper as an error.
            fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x05, 0x58), releaseSemaphore)
        } catch (e: Exception) {
            emitterWrapper.onError(e)
        }
    }

}
