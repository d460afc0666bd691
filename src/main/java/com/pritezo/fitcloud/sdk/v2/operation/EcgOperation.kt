/*
 * Streams ECG samples from the device. protectedRun subscribes for the start reply, sends the
 * start command, and once the device accepts it switches the queue to raw frames for up to 33
 * seconds. EcgDataEmitter turns each raw frame into 16-bit samples and detects the end sequence,
 * which it acknowledges before completing. When the upstream ends, fails or is disposed, raw
 * reception is disabled and the stop command is sent.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.exception.FcEcgStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataType
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

class EcgOperation : FcProtocolOperation<IntArray>() {

    fun mockEcgReceive(fcProtocolQueue: FcProtocolQueue) {
        // This packet passes EcgStartFilter but carries 0 as its first key byte, so protectedRun
        // treats it as a failed start.
        fcProtocolQueue.mockReceive(FcProtocolPacket(0x05, 0x41, byteArrayOf(0, 0)), 5000L)
    }

    private fun stopAfterTerminate(fcProtocolQueue: FcProtocolQueue, releaseSemaphore: FcReleaseSemaphore) {
        fcProtocolQueue.setReceiveRawData(false)
        val packet = AssistInfoPacketParser.setHealthRealTimeData(FcHealthDataType.ECG, 0, false)
        fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
    }

    private fun stopAfterDispose(fcProtocolQueue: FcProtocolQueue, releaseSemaphore: FcReleaseSemaphore) {
        fcProtocolQueue.setReceiveRawData(false)
        val packet = AssistInfoPacketParser.setHealthRealTimeData(FcHealthDataType.ECG, 0, false)
        fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
    }

    override fun protectedRun(emitter: ObservableEmitter<IntArray>, releaseSemaphore: FcReleaseSemaphore, fcProtocolQueue: FcProtocolQueue) {
        val ecgDataEmitter = EcgDataEmitter(emitter, releaseSemaphore, fcProtocolQueue)
        // The reply listener is attached before the start command is sent below, so a reply
        // arriving right after the send is still observed. With no matching reply within 15
        // seconds, the stream errors with a timeout.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(EcgStartFilter).timeout(15, TimeUnit.SECONDS)
            .firstOrError()

            .flatMapObservable { packet ->
                packet.keyData?.let { keyData ->
                    if (keyData.size >= 2) {
                        if (keyData[0] == 1.toByte()) {
                            // The first item emitted is a one-element array, not samples: 1000
                            // divided by the second key byte, so 4 gives 250. Zero, or a byte
                            // above 127 (negative as a signed Byte), gives 100.
                            if (keyData[1] > 0) {
                                ecgDataEmitter.emitter.onNext(intArrayOf(1000 / keyData[1]))
                            } else {
                                ecgDataEmitter.emitter.onNext(intArrayOf(100))
                            }
                            //enable raw data
                            fcProtocolQueue.setReceiveRawData(true)
                            //raw data max receive time 33s
                            fcProtocolQueue.receiveProtocolRaw()
                                .take(33, TimeUnit.SECONDS)
                        } else {
                            throw FcEcgStartFailedException()
                        }
                    } else {
                        throw FcFormatException(packet)
                    }
                } ?: throw FcFormatException(packet)
            }
            .doOnTerminate {
                stopAfterTerminate(fcProtocolQueue, releaseSemaphore)
            }
            .doOnDispose {
                stopAfterDispose(fcProtocolQueue, releaseSemaphore)
            }
            .subscribe(ecgDataEmitter)

        // A failed send is routed to the same emitter, so the caller sees the error.
        try {
            val packet = AssistInfoPacketParser.setHealthRealTimeData(FcHealthDataType.ECG, 0, true)
            fcProtocolQueue.sendProtocolPacket(packet, releaseSemaphore)
        } catch (e: Exception) {
            ecgDataEmitter.onError(e)
        }
    }

    inner class EcgDataEmitter(
        emitter: ObservableEmitter<IntArray>,
        releaseSemaphore: FcReleaseSemaphore,
        private val queue: FcProtocolQueue
    ) : FcQueueBaseEmitterWrapper<ByteArray, IntArray>(emitter, releaseSemaphore) {

        /**
         * An 8-byte start frame is held back until the next frame shows whether it begins the end
         * sequence or is ordinary data.
         */
        private var pendingPacket: ByteArray? = null

        override fun onNext(data: ByteArray) {
            try {
                handleData(data)
            } catch (e: Exception) {
                // Fatal errors are rethrown; all others end the stream through onError.
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun isEcgStartFrame(data: ByteArray): Boolean =
            data.size == 8 && data[0] == 0xAB.toByte() && data[1] == 0x00.toByte() && data[2] == 0x00.toByte() && data[3] == 0x0F.toByte()

        private fun isEcgDataFrame(data: ByteArray): Boolean =
            data.size == 15 && data[0] == 0x05.toByte() && data[1] == 0x00.toByte() && data[2] == 0x41.toByte() && data[3] == 0x00.toByte() && data[4] == 0x0A.toByte()

        private fun handleData(data: ByteArray) {
            val lastPending = pendingPacket
            if (lastPending != null && isEcgDataFrame(data)) {
                // A value of 1 at index 5 drops the held frame without emitting it and keeps
                // streaming.
                if (data[5] == 1.toByte()) {
                    //receive start on data
                    pendingPacket = null
                    return
                }
                // The packet number is read big-endian from bytes 6 and 7 of the held frame, so
                // 0x01, 0x2C gives 300. The ack is sent fire-and-forget with its errors ignored,
                // and then the stream completes.
                val packetNumber = ((((lastPending[6].toInt() shl 8) or (lastPending[7].toInt() and 0xFF)) and 0xFFFF))
                queue.setReceiveRawData(false)
                queue.sendAckPacketAsync(false, packetNumber)
                    .onErrorComplete()
                    .subscribe()
                onComplete()
                return
            }
            // A held frame not followed by the end frame is emitted as ordinary samples before the
            // new frame is handled.
            lastPending?.let {
                emitSamples(it)
                pendingPacket = null
            }
            if (isEcgStartFrame(data)) {
                pendingPacket = data
            } else {
                emitSamples(data)
            }
        }

        private fun emitSamples(bytes: ByteArray) {
            // Each pair of bytes becomes one sample and an odd trailing byte is dropped, so a
            // 15-byte frame yields 7 samples.
            val sampleCount = bytes.size / 2
            val samples = IntArray(sampleCount)
            for (i in 0 until sampleCount) {
                samples[i] = BytesUtil.bytes2Int(bytes, i * 2, 2, true)
            }
            emitter.onNext(samples)
        }
    }

}
