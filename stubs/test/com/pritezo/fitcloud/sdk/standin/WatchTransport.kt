// Part of the watch stand-in (tests only): the watch's end of the transport framing, spoken with the
// SDK's own FcProtocolQueue over a WatchStandIn's link.
package com.pritezo.fitcloud.sdk.standin

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Decodes what the phone writes into packets (acknowledging each frame, as the phone's queue
 * expects), records them in [packets], answers each request (cmd, key) with what [answer]
 * programmed for it and sends items on command with [push]. An item is either an
 * FcProtocolPacket, sent as one frame in notifications of at most [batchSize] bytes, or a
 * ByteArray, sent untouched as one notification (raw data, or frames written out by hand).
 */
class WatchTransport(private val watch: WatchStandIn, batchSize: Int = 20) {

    /** An acknowledgement waits until its packet is in [packets], so a send the phone sees done is recorded. */
    private var heldAck: ByteArray? = null
    private val queue = FcProtocolQueue({
        if (it.size == FcProtocolQueue.HEADER_SIZE && it[1].toInt() == FcProtocolQueue.FLAG_ACK) heldAck = it else watch.notify(it)
    }, batchSize)
    private val replies = ConcurrentHashMap<Pair<Int, Int>, List<Any>>()

    /** Sends answers one after the other, never on the watch's GATT thread. */
    private val sender = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "watch transport").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    /** Every packet the phone sent, in order. */
    val packets: MutableList<FcProtocolPacket> = CopyOnWriteArrayList()

    init {
        watch.onWrite = queue::onNotification
        queue.receiveProtocolPacket().subscribe { packet ->
            packets += packet
            heldAck?.let { heldAck = null; watch.notify(it) }
            replies[packet.cmdId to packet.keyId]?.let { send(it) }
        }
    }

    /** Answers each packet (cmd, key) from the phone with [items], in order. */
    fun answer(cmd: Int, key: Int, vararg items: Any) {
        replies[cmd.toByte().toInt() to key.toByte().toInt()] = items.toList()
    }

    /** Sends [items] now, in order. */
    fun push(vararg items: Any) = send(items.toList())

    private fun send(items: List<Any>) = sender.execute {
        for (item in items) {
            when (item) {
                is FcProtocolPacket -> runCatching { queue.sendProtocolPacket(item, null) }
                is ByteArray -> watch.notify(item)
            }
        }
    }
}
