/*
 * Requests a sync of the given type and collects the device's reply packets, allowing at most 15
 * seconds between matching packets. A key 7 packet marks the start, and key 48 packets carry data
 * that is stored in order. A key 8 packet ends the stream: its announced total is compared with
 * the stored bytes, the device is told the outcome, and the list or an error is emitted.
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

/**
 * Receive typed data
 */
class TypedReceiveOperation(
    private val type: Int,
    private val listener: DataSyncFeature.SizeListener
) : FcProtocolOperation<List<ByteArray>>() {

    private var receiving = false

    private val result = ArrayList<ByteArray>(128)

    override fun protectedRun(
        emitter: ObservableEmitter<List<ByteArray>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val wrapper = PacketCollector(emitter, releaseSemaphore, fcProtocolQueue)

        // Subscribed before the request is sent. takeUntil passes the key 8 packet to the
        // collector and then completes the stream.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(DataPacketFilter::invoke)
            .timeout(15, TimeUnit.SECONDS)
            .takeUntil(EndPacketFilter::invoke)
            .subscribe(wrapper)

        try {
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(
                    5.toByte(), 1.toByte(), ByteArray(1) {
                        type.toByte()
                    }),
                releaseSemaphore
            )
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    private object DataPacketFilter {
        operator fun invoke(it: FcProtocolPacket): Boolean {
            // Only cmd 5 packets with the start, data or end key reach the collector, and only
            // these restart the timeout.
            return it.cmdId == 5 && (it.keyId == 7
                    || it.keyId == 48
                    || it.keyId == 8)
        }
    }

    private object EndPacketFilter {
        operator fun invoke(it: FcProtocolPacket): Boolean {
            return it.keyId == 8
        }
    }

    private inner class PacketCollector(
        emitter: ObservableEmitter<List<ByteArray>>,
        private val releaseSemaphore: FcReleaseSemaphore,
        private val fcProtocolQueue: FcProtocolQueue
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<ByteArray>>(emitter, releaseSemaphore) {

        override fun onNext(packet: FcProtocolPacket) {
            try {
                handlePacket(packet)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        fun handlePacket(packet: FcProtocolPacket) {
            // A start packet only sets receiving, and a data or end packet that arrives before it
            // terminates the sync.
            if (packet.keyId == 7) {
                receiving = true
            } else {
                if (!receiving) {
                    onError(FcSyncTerminateException(type))
                    return
                }
                if (packet.keyId == 48) {
                    // A data packet without key data adds nothing and does not notify the
                    // listener.
                    packet.keyData?.let {
                        result.add(it)
                        listener.onSyncSizeAdded(it.size)
                    }
                } else if (packet.keyId == 8) {
                    val keyData = packet.keyData
                    // Key data of any length other than 4 counts as an expected total of 0. For
                    // example, an end packet without key data succeeds after no data packets but
                    // fails after 300 bytes.
                    val expect = if (keyData != null && keyData.size == 4)
                        BytesUtil.bytes2Int(keyData, true)
                    else 0
                    val actual: Int = result.sumOf { it.size }
                    val ok = expect == actual
                    // Sends 0 for a match and 1 for a mismatch, before the emitter is told.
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
                        onError(FcSyncTerminateException(type))
                    }
                }
            }
        }
    }
}
