/*
 * Sends a title, a message and up to five tagged entries (each a title and a URL) to the device
 * under command 0x08, and reports one integer result. The info packet (key 0x03) goes first. Only
 * when its reply (key 0x04) carries status 0, and entries exist, are the entry packets (keys 0x05
 * and 0x06) sent and their single reply (key 0x07) awaited. Each stage merges a reply listener
 * with a send side. A nonzero info status ends the operation with that status as its value.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.concurrent.TimeUnit

class ContactSyncOperation(val syncData: UserQrdInfo) : FcProtocolOperation<Int>() {

    /**
     * Carries a nonzero status byte from the info reply. protectedRun turns it into an ordinary
     * emitted value, so the caller receives the device code instead of an error.
     */
    class ProtocolErrorException(val errorCode: Int) : RuntimeException()

    override fun protectedRun(
        emitter: ObservableEmitter<Int>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ) {
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        /**
         * With no entries, only the info stage runs. Otherwise delaySubscription holds back the
         * entry stage until the info stage emits its 0, so no entry packet is sent before the
         * device accepts the info packet. If the info stage fails, the entry stage is never
         * subscribed.
         */
        val observable: Observable<Int> = if (syncData.cusQrds.isNullOrEmpty()) {
            awaitInfoResponse(releaseSemaphore, fcProtocolQueue)
        } else {
            awaitEntryResponse(releaseSemaphore, fcProtocolQueue)
                .delaySubscription(awaitInfoResponse(releaseSemaphore, fcProtocolQueue)) //等待
        }

        /**
         * Only ProtocolErrorException becomes a value. Timeouts, FcFormatException and other
         * failures still reach the wrapper as errors.
         */
        observable
            .onErrorReturn { e ->
                when (e) {
                    is ProtocolErrorException -> e.errorCode
                    else -> throw e as? Exception ?: Exception(e)
                }
            }
            .subscribe(wrapper)
    }

    /**
     * 发送数据并等待确认信息
     * @param releaseSemaphore 释放队列信号量
     * @param fcProtocolQueue 数据管道
     */
    fun awaitInfoResponse(
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ): Observable<Int> {
        //等待回复
        return fcProtocolQueue
            .receiveProtocolPacket()
            .filter { fcProtocolPacket: FcProtocolPacket ->
                fcProtocolPacket.cmdId == 8 && fcProtocolPacket.keyId == 0x04
            }
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .toObservable()
            .map { fcProtocolPacket: FcProtocolPacket ->
                if (fcProtocolPacket.keyData != null && fcProtocolPacket.keyData!!.isNotEmpty()) {
                    // The status is the first byte read as unsigned. For example, byte -1 gives
                    // 255, which is thrown as ProtocolErrorException(255).
                    val errorCode = (fcProtocolPacket.keyData?.get(0) ?: 0).toInt() and 0xFF
                    if (errorCode == 0) {
                        return@map 0
                    } else {
                        throw ProtocolErrorException(errorCode)
                    }
                } else {
                    // A reply with no payload has no status byte, so it fails as a format error
                    // that onErrorReturn does not convert.
                    throw FcFormatException(fcProtocolPacket)
                }
            }
            .mergeWith(Observable.create { emitter ->
                sendContactInfo(fcProtocolQueue, releaseSemaphore, emitter)
            })
    }

    /**
     * 发送数据并等待确认信息
     */
    fun awaitEntryResponse(
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue,
    ): Observable<Int> {
        //等待回复
        return fcProtocolQueue
            .receiveProtocolPacket()
            .filter { fcProtocolPacket: FcProtocolPacket ->
                fcProtocolPacket.cmdId == 8 && fcProtocolPacket.keyId == 0x07
            }
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .toObservable()
            .map { fcProtocolPacket: FcProtocolPacket ->
                if (fcProtocolPacket.keyData != null && fcProtocolPacket.keyData!!.isNotEmpty()) {
                    // Unlike the info reply, this status byte is emitted as the operation's result
                    // whether it is zero or not.
                    fcProtocolPacket.keyData?.get(0)?.toInt()?.and(0xFF) ?: 0
                } else {
                    throw FcFormatException(fcProtocolPacket)
                }
            }
            .mergeWith(Observable.create { emitter ->
                sendContactEntries(fcProtocolQueue, releaseSemaphore, emitter)
            })
    }

    /**
     * Builds one 0x03 packet laid out as [title length, message length, entry count, title bytes,
     * message bytes]. The lengths are UTF-8 byte counts capped at 70 and 175, and the entry count
     * is capped at 5 to match sendContactEntries. Example: title "Hi", an empty message and two
     * entries give the 5 bytes [2, 0, 2, 'H', 'i'].
     */
    private fun sendContactInfo(
        fcProtocolQueue: FcProtocolQueue,
        releaseSemaphore: FcReleaseSemaphore,
        emitter: ObservableEmitter<*>,
    ) {
        //发送联系人信息
        run {
            val title = syncData.title
            val titleByteArray = if (title.isNullOrEmpty()) null else title.toByteArray()
            val msg = syncData.msg
            val msgByteArray = if (msg.isNullOrEmpty()) null else msg.toByteArray()

            val titleCount: Int = titleByteArray?.size?.coerceAtMost(70) ?: 0
            val msgCount: Int = msgByteArray?.size?.coerceAtMost(175) ?: 0

            val contentSize = 3 + titleCount + msgCount
            val content = ByteArray(contentSize)
            content[0] = titleCount.toByte()
            content[1] = msgCount.toByte()
            content[2] = (syncData.cusQrds?.size?.coerceAtMost(5) ?: 0).toByte()

            titleByteArray?.copyInto(content, 3, 0, titleCount)
            msgByteArray?.copyInto(content, 3 + titleCount, 0, msgCount)

            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(0x08, 0x03, content),
                releaseSemaphore
            )
        }
        // The reply listener is subscribed before this send, so an immediate reply is not missed.
        emitter.onComplete()
    }

    /**
     * Sends the first five entries in order without waiting between them; one 0x07 reply is
     * awaited for the whole batch. Each entry is a 0x05 packet [title length, total URL length
     * high byte, low byte, first chunk length, title bytes, up to 190 URL bytes]. When the URL is
     * longer than 190 bytes, a 0x06 packet [rest length, rest bytes] follows it.
     */
    private fun sendContactEntries(
        fcProtocolQueue: FcProtocolQueue,
        releaseSemaphore: FcReleaseSemaphore,
        emitter: ObservableEmitter<*>,
    ) {
        syncData.cusQrds?.let { entries ->
            val entryCount: Int = entries.size.coerceAtMost(5)
            for (i in 0 until entryCount) {
                val entry = entries[i]

                val tagTitleByteArray: ByteArray? =
                    if (entry.tagTitle.isNullOrEmpty()) null else entry.tagTitle?.toByteArray()
                val tagUrlByteArray: ByteArray? =
                    if (entry.tagUrl.isNullOrEmpty()) null else entry.tagUrl?.toByteArray()

                val tagTitleCount: Int = tagTitleByteArray?.size?.coerceAtMost(60) ?: 0
                val tagUrlCount: Int = tagUrlByteArray?.size?.coerceAtMost(366) ?: 0

                val contentSize = 4 + tagTitleCount + tagUrlCount.coerceAtMost(190)
                val contentBytes = ByteArray(contentSize)
                contentBytes[0] = tagTitleCount.toByte()
                // The URL is capped at 366 bytes, so its total needs two bytes, while the rest
                // after 190 (at most 176) fits in one. Example: a 300-byte URL writes 1 and 44
                // (256 + 44) and writes 190 into byte 3, then a 0x06 packet carries 110 and the
                // last 110 bytes.
                contentBytes[1] = ((tagUrlCount shr 8) and 0xFF).toByte()
                contentBytes[2] = (tagUrlCount and 0xFF).toByte()

                val firstSendUrlCount = tagUrlCount.coerceAtMost(190)
                contentBytes[3] = firstSendUrlCount.toByte()

                tagTitleByteArray?.copyInto(contentBytes, 4, 0, tagTitleCount)
                tagUrlByteArray?.copyInto(contentBytes, 4 + tagTitleCount, 0, firstSendUrlCount)

                fcProtocolQueue.sendProtocolPacket(
                    FcProtocolPacket(0x08, 0x05, contentBytes),
                    releaseSemaphore
                )

                val lastSendUrlCount = tagUrlCount - firstSendUrlCount
                if (lastSendUrlCount > 0) {
                    val lastContentBytes = ByteArray(1 + lastSendUrlCount)
                    lastContentBytes[0] = lastSendUrlCount.toByte()

                    tagUrlByteArray?.copyInto(lastContentBytes, 1, firstSendUrlCount, firstSendUrlCount + lastSendUrlCount)
                    fcProtocolQueue.sendProtocolPacket(
                        FcProtocolPacket(0x08, 0x06, lastContentBytes),
                        releaseSemaphore
                    )
                }
            }
        }
        // Completing here ends the send side of the merge. It runs even when cusQrds is null.
        emitter.onComplete()
    }

}
