/*
 * Requests a type 7 raw sync, waits up to 15 seconds for the device's start packet, then puts the
 * protocol queue into raw mode and collects each raw chunk into a list. The collector holds back
 * 8-byte header chunks to see whether the next chunk is the end packet. If it is, the collector
 * checks the announced total against the bytes stored, acknowledges, reports the outcome to the
 * device, and emits the list or an error. Raw mode is switched off when the stream ends or is
 * disposed.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.features.DataSyncFeature
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Receive raw data from device.
 */
class RawDataReceiveOperation(
    private val listener: DataSyncFeature.SizeListener
) : FcProtocolOperation<List<ByteArray>>() {

    /**
     * Sent as the request payload and carried by every FcSyncTerminateException this operation
     * raises.
     */
    private val syncType = 7
    private lateinit var result: ArrayList<ByteArray>

    /**
     * Set when the start packet arrives, and handleData rejects chunks while it is false.
     */
    private var receiving = false

    override fun protectedRun(
        emitter: ObservableEmitter<List<ByteArray>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = RawDataCollector(emitter, releaseSemaphore, fcProtocolQueue)

        // Subscribed before the request below is sent, so the listener is in place when the start
        // reply comes in.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(StartPacketFilter::invoke)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .flatMapObservable {
                receiving = true

                val keyData = it.keyData
                // Falls back to 512 when key data is missing or shorter than 4 bytes. The value
                // only sizes the list: 1000 gives a capacity of 50, 512 gives 26, and 100000 is
                // capped at 1024.
                val size =
                    if (keyData != null && keyData.size >= 4) BytesUtil.bytes2Int(keyData, 0, 4, true) else 512
                //initial capacity: one entry per 20 bytes of the announced size, kept within a bounded range
                //as the list grows on its own when more entries arrive
                result = ArrayList(ceil(size.coerceAtLeast(0) / 20f).toInt().coerceAtMost(1024))
                // Raw mode is enabled before subscribing to raw chunks, and doOnTerminate and
                // doOnDispose below disable it again.
                fcProtocolQueue.setReceiveRawData(true)
                // The timeout restarts with each chunk, so it bounds the gap between chunks rather
                // than the whole transfer.
                fcProtocolQueue.receiveProtocolRaw()
                    .timeout(5, TimeUnit.SECONDS)
            }
            .doOnTerminate { disableRawReceive(fcProtocolQueue) }
            .doOnDispose { disableRawReceiveOnDispose(fcProtocolQueue) }
            .subscribe(wrapper)

        // A failed send is routed to the collector so that the emitter receives the error.
        try {
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(
                    5.toByte(), 1.toByte(), ByteArray(1) {
                        syncType.toByte()
                    }),
                releaseSemaphore
            )
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    private object StartPacketFilter {
        operator fun invoke(it: FcProtocolPacket): Boolean {
            return it.cmdId == 5 && it.keyId == 7
        }
    }

    private fun disableRawReceive(protocolQueue: FcProtocolQueue) {
        protocolQueue.setReceiveRawData(false)
    }

    private fun disableRawReceiveOnDispose(protocolQueue: FcProtocolQueue) {
        protocolQueue.setReceiveRawData(false)
    }

    private inner class RawDataCollector(
        emitter: ObservableEmitter<List<ByteArray>>,
        private val releaseSemaphore: FcReleaseSemaphore,
        private val fcProtocolQueue: FcProtocolQueue
    ) : FcQueueBaseEmitterWrapper<ByteArray, List<ByteArray>>(emitter, releaseSemaphore) {

        /**
         * An 8-byte header chunk kept aside until the following chunk shows whether it precedes
         * the end packet.
         */
        private var pending: ByteArray? = null

        override fun onNext(data: ByteArray) {
            try {
                handleData(data)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun isHeader(data: ByteArray): Boolean {
            return data.size == 8
                    && data[0] == (-85).toByte()
                    && data[1] == 0.toByte()
                    && data[2] == 0.toByte()
                    && data[3] == 9.toByte()
        }

        private fun isEndPacket(data: ByteArray): Boolean {
            return data.size == 9
                    && data[0] == 5.toByte()
                    && data[1] == 0.toByte()
                    && data[2] == 8.toByte()
                    && data[3] == 0.toByte()
                    && data[4] == 4.toByte()
        }

        fun handleData(data: ByteArray) {
            if (!receiving) {
                onError(FcSyncTerminateException(syncType))
                return
            }
            val heldHeader = pending
            if (heldHeader != null && isEndPacket(data)) {
                // The sequence number comes from header bytes 6 and 7, and the final mask removes
                // sign extension: bytes 0xFF and 0x02 give 0xFF02, not a negative value.
                val seq = (heldHeader[6].toInt().shl(8) or (heldHeader[7].toInt() and 0xFF)) and 0xFFFF
                // Bytes 5 to 8 of the end packet hold the expected total, which is compared with
                // the summed sizes of the stored chunks, excluding the held header.
                val expect = BytesUtil.bytes2Int(data, 5, 4, true)
                val actual: Int = result.sumOf { it.size }
                val ok = expect == actual
                fcProtocolQueue.setReceiveRawData(false)
                //acknowledge the last raw packet, failures are ignored
                fcProtocolQueue.sendAckPacketAsync(false, seq)
                    .onErrorComplete()
                    .subscribe()
                // The payload is 0 when the totals match and 1 otherwise, and it is sent before
                // the emitter is told either way.
                fcProtocolQueue.sendProtocolPacket(
                    FcProtocolPacket(
                        5.toByte(),
                        32.toByte(),
                        ByteArray(1) { if (ok) 0 else 1 }
                    ),
                    releaseSemaphore
                )
                if (ok) {
                    emitter.onNext(result)
                    onComplete()
                } else {
                    onError(FcSyncTerminateException(syncType))
                }
            } else {
                // Any other chunk means the held header was ordinary data, so it is stored and
                // counted before the current chunk. An end-shaped chunk with no held header is
                // also stored as data.
                if (heldHeader != null) {
                    result.add(heldHeader)
                    listener.onSyncSizeAdded(heldHeader.size)
                    pending = null
                }

                if (isHeader(data)) {
                    pending = data
                } else {
                    result.add(data)
                    listener.onSyncSizeAdded(data.size)
                }
            }
        }
    }
}
