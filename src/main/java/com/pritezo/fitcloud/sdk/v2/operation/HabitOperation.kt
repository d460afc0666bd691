/*
 * Reads the habit settings from the device and delivers them as one list. protectedRun subscribes
 * a HabitReceiver to packets with command 0x02 and key 0xA4, under a 15-second timeout between
 * packets, before sending the request with key 0xA3. AssistInfoPacketParser parses the entries in
 * each reply, and they are merged by habit id. When the count given in the reply's first byte is
 * reached, the list is emitted and the stream completes.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import android.util.SparseArray
import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class HabitOperation : FcProtocolOperation<List<FcHabit>>() {
    override fun protectedRun(
        emitter: ObservableEmitter<List<FcHabit>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val receiver = HabitReceiver(emitter, releaseSemaphore)

        // Subscribing before the send means a quick reply is not missed, and the timeout restarts
        // with each matching packet.
        fcProtocolQueue.receiveProtocolPacket().filter(HabitPacketFilter)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(receiver)

        try {
            fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x02, 0xA3.toByte()), releaseSemaphore)
        } catch (e: Exception) {
            // Send failures are reported through the receiver, in the same way as parse and
            // timeout errors.
            receiver.onError(e)
        }
    }

    private object HabitPacketFilter : Function1<FcProtocolPacket, Boolean> {
        override fun invoke(value: FcProtocolPacket): Boolean {
            return value.cmdId == 0x02 && value.keyId.toByte() == 0xA4.toByte()
        }
    }

    class HabitReceiver(
        emitter: ObservableEmitter<List<FcHabit>>,
        releaseSemaphore: FcReleaseSemaphore
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<FcHabit>>(emitter, releaseSemaphore) {

        /**
         * Keyed by FcHabit.id, so a habit repeated in a later packet overwrites the stored one and
         * is not counted twice.
         */
        private val habits = SparseArray<FcHabit>(10)

        override fun onNext(fcProtocolPacket: FcProtocolPacket) {
            try {
                handlePacket(fcProtocolPacket)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun handlePacket(fcProtocolPacket: FcProtocolPacket) {
            val data = fcProtocolPacket.keyData
            if (data == null || data.isEmpty()) {
                onError(FcFormatException(fcProtocolPacket))
                return
            }
            // Only the first byte is read here and parseHabits decodes the entries; a null result
            // adds nothing, but the count check below still runs.
            val totalCount = data[0].toInt().and(0xFF)
            AssistInfoPacketParser.parseHabits(fcProtocolPacket)?.forEach {
                habits.put(it.id, it)
            }

            // A total of 0 completes at once with an empty list, and a short count leaves the
            // receiver waiting for further packets; valueAt iterates in ascending id order, so the
            // list is sorted by id.
            if (habits.size() >= totalCount) {
                val list = ArrayList<FcHabit>(habits.size())
                for (i in 0 until habits.size()) {
                    list.add(habits.valueAt(i))
                }
                emitter.onNext(list)
                onComplete()
            }
        }
    }
}
