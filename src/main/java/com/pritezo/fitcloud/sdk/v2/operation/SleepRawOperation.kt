/*
 * Fetches raw sleep data as a fixed sequence of seven reply packets and decodes them together.
 * protectedRun subscribes a SleepRawReceiver to command 0x05 packets with keys 0x51 to 0x57, under
 * a 15-second timeout between packets, and then sends the request with key 0x50. The receiver
 * keeps the data of each packet in arrival order. After key 0x57 it passes the whole set to
 * DataDecodeRunner with a SleepRawDecoder.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import com.pritezo.fitcloud.sdk.v2.protocol.data.DataDecodeRunner
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.SleepRawDecoder
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class SleepRawOperation : FcProtocolOperation<List<FcSleepRawItem>>() {

    override fun protectedRun(
        emitter: ObservableEmitter<List<FcSleepRawItem>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ) {
        val receiver = SleepRawReceiver(emitter, releaseSemaphore)
        fcProtocolQueue.receiveProtocolPacket().filter(SleepRawPacketFilter)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(receiver)
        try {
            //Empty open packet triggers the device to sync
            //空的开包，触发设备进行同步
            fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x05, 0x50.toByte()), releaseSemaphore)
        } catch (e: Exception) {
            // A failed send ends the operation through the receiver's error path.
            receiver.onError(e)
        }
    }

    private object SleepRawPacketFilter : Function1<FcProtocolPacket, Boolean> {
        override fun invoke(value: FcProtocolPacket): Boolean {
            // Seven keys, 0x51 through 0x57, pass this filter, and any other key is dropped before
            // the receiver sees it.
            return value.cmdId == 0x05 && (value.keyId in 0x51..0x57)
        }
    }

    inner class SleepRawReceiver(
        emitter: ObservableEmitter<List<FcSleepRawItem>>,
        releaseSemaphore: FcReleaseSemaphore,
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<FcSleepRawItem>>(emitter, releaseSemaphore) {

        /**
         * Holds the key data of each accepted packet in key order and becomes the decoder's input.
         */
        private val keyDataList = ArrayList<ByteArray>(7)
        /**
         * 0x00 means no packet has been accepted yet, and in that state only key 0x51 is allowed.
         */
        private var lastReceivedKey: Byte = 0x00

        override fun onNext(fcProtocolPacket: FcProtocolPacket) {
            try {
                handlePacket(fcProtocolPacket)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun handlePacket(fcProtocolPacket: FcProtocolPacket) {
            // A key is accepted only if it is 0x51 as the first packet or exactly one above the
            // previous key; for example 0x51, 0x52, 0x54 fails at 0x54 because 0x54 - 0x52 = 2,
            // and a repeated 0x52 fails because the difference is 0, each ending the operation
            // with FcSyncTerminateException(2).
            val key = fcProtocolPacket.keyId.toByte()
            //Packets must arrive in key order, starting at 0x51
            if ((lastReceivedKey == 0x00.toByte() && key == 0x51.toByte()) || key - lastReceivedKey == 1) {
                // A packet without key data still advances lastReceivedKey, so keyDataList can
                // hold fewer than seven arrays when decoding starts.
                fcProtocolPacket.keyData?.let { keyData ->
                    keyDataList.add(keyData)
                }
                lastReceivedKey = key
            } else {
                onError(FcSyncTerminateException(2))
                return
            }

            // 0x57 is the last key the filter lets through, so it marks the complete set.
            if (key == 0x57.toByte()) {
                val item = DataDecodeRunner.decode(FcSyncData(2, keyDataList, FcDeviceInfo(null)), SleepRawDecoder())
                // A null decode result sends no item, but the stream still completes, so the
                // caller sees an empty completion and no error.
                if (item != null) {
                    emitter.onNext(item)
                }
                onComplete()
            }
        }
    }
}
