/*
 * Requests the contact list stored on the device and gathers the replies into one list.
 * protectedRun subscribes a ContactsReceiver to the incoming packets that pass
 * ContactsPacketFilter, under a 15-second timeout, and only then sends the request packet, so the
 * receiver is already listening when replies come in. The receiver keeps parsed contacts across
 * packets. Once it holds at least the total count given in the latest packet, it emits one list
 * and completes.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import android.util.SparseArray
import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class ContactsOperation : FcProtocolOperation<List<FcContacts>>() {

    override fun protectedRun(
        emitter: ObservableEmitter<List<FcContacts>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        val receiver = ContactsReceiver(emitter, releaseSemaphore)
        // RxJava's timeout fails the stream if no matching packet arrives within 15 seconds of
        // subscribing or of the previous packet, so it limits the gap between packets rather than
        // the whole exchange.
        fcProtocolQueue.receiveProtocolPacket().filter(ContactsPacketFilter)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(receiver)
        try {
            fcProtocolQueue.sendProtocolPacket(FcProtocolPacket(0x02, 0x55.toByte()), releaseSemaphore)
        } catch (e: Exception) {
            // A failed send goes through the receiver, so the caller gets it as an error just like
            // a parse or timeout failure.
            receiver.onError(e)
        }
    }

    private object ContactsPacketFilter : Function1<FcProtocolPacket, Boolean> {
        override fun invoke(value: FcProtocolPacket): Boolean {
            // Only replies with command 0x02 and key 0x56 reach the receiver, while the request
            // itself uses key 0x55.
            return value.cmdId == 0x02 && value.keyId.toByte() == 0x56.toByte()
        }
    }

    class ContactsReceiver(
        emitter: ObservableEmitter<List<FcContacts>>,
        releaseSemaphore: FcReleaseSemaphore
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<FcContacts>>(emitter, releaseSemaphore) {

        /**
         * Keyed by contact id, so a contact repeated in a later packet replaces the earlier one
         * and counts only once toward the total.
         */
        private val contacts = SparseArray<FcContacts>(10)

        override fun onNext(fcProtocolPacket: FcProtocolPacket) {
            try {
                handlePacket(fcProtocolPacket)
            } catch (e: Exception) {
                // Fatal errors such as VirtualMachineError are rethrown here instead of being
                // passed to onError.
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
            //Layout: total count, then per entry: id, number length, number, name length, name
            val totalCount = data[0].toInt().and(0xFF)
            // The first byte is the total count and entries start at offset 1; for example data
            // 2,1,3,'1','2','3',2,'A','B' yields one entry with id 1, number "123" and name "AB",
            // stored while the total of 2 is not yet reached.
            var index = 1
            try {
                // A truncated entry makes an index or length run past the end of data, which
                // throws and is reported as FcFormatException, but contacts already put from
                // earlier entries stay stored; strings are decoded with the platform default
                // charset.
                while (index < data.size) {
                    val id = data[index].toInt().and(0xFF)
                    index++
                    val phoneNumberLength = data[index].toInt().and(0xFF)
                    index++
                    val phoneNumber = String(data, index, phoneNumberLength)
                    index += phoneNumberLength
                    val contactLength = data[index].toInt().and(0xFF)
                    index++
                    val contact = String(data, index, contactLength)
                    index += contactLength
                    contacts.put(id, FcContacts(contact, phoneNumber))
                }
            } catch (e: Exception) {
                onError(FcFormatException(fcProtocolPacket))
                return
            }

            // A total of 0 emits an empty list on the first packet; a count below the total leaves
            // the receiver waiting for more packets until the timeout.
            if (contacts.size() >= totalCount) {
                val list = ArrayList<FcContacts>(contacts.size())
                for (i in 0 until contacts.size()) {
                    // valueAt walks the SparseArray in ascending key order, so the emitted list is
                    // sorted by contact id.
                    list.add(contacts.valueAt(i))
                }
                emitter.onNext(list)
                onComplete()
            }
        }
    }
}
