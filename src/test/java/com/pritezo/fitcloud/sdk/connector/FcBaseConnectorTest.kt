/*
 * Drives FcBaseConnector against a WatchStandIn through Robolectric's shadowed Bluetooth. It
 * checks the state sequence, the pre-connected operations and their retry, the splitting and
 * reassembly of long values, frame checking, raw-mode notifications, reconnecting after a dropped
 * link, and the order of the operation queue. Each test programs the watch's replies with
 * transport.answer before the phone sends the request, then pushes from the watch or waits on the
 * connector's observables. transport.packets holds whole packets the watch reassembled, while
 * watch.received holds the raw frames as written. Bluetooth is switched on before each test and
 * the connector is released after it.
 */
package com.pritezo.fitcloud.sdk.connector

import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.protocol.FcMessageHandler
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.standin.WatchTransport
import com.pritezo.fitcloud.sdk.util.ObservableRetryDelay
import com.pritezo.fitcloud.sdk.util.ObservableRetryStrategy
import com.pritezo.fitcloud.sdk.v2.operation.EcgOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetDateTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.UserInfoOperation
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import io.reactivex.rxjava3.core.ObservableTransformer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class FcBaseConnectorTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * FcCore bundles the Robolectric application with an RxBleClient, and the connector's Builder
     * is given this core.
     */
    private val core = FcCore(app, RxBleClient.create(app))
    private val watch = WatchStandIn("C0:00:00:00:01:01", "H1", 0x5448)
    /**
     * WatchTransport works over this watch: answer programs replies keyed by (cmd, key), push
     * sends from the watch, and packets records what the watch reassembled.
     */
    private val transport = WatchTransport(watch)

    /** Packets (4, x) become messages. */
    private val messages = object : FcMessageHandler<String> {
        // Only cmdId 4 gives a message. Returning null for every other packet keeps it out of
        // observerMessage, which the test pushing (4,9) and (5,9) relies on.
        override fun handleMessage(packet: FcProtocolPacket) = if (packet.cmdId == 4) "message ${packet.keyId}" else null
    }

    /** The retry of FcDeviceConnector's AuthRetryStrategy, with short delays. */
    private val retry = object : ObservableRetryStrategy {
        // Two retries 10 ms apart give three attempts in all. The predicate refuses to retry an
        // FcAuthException, so a refused login ends after its first attempt.
        override fun create() = ObservableRetryDelay(2, 10L) { it !is FcAuthException }
    }

    /** Asks (2,0x20) and fails unless the reply (2,0x21) carries 0; 2 means a refused login. */
    private val checked = object : FcAbsResponseOperation<Unit>() {
        override fun getSend() = FcProtocolPacket(2, 0x20)
        override fun getReceive() = FcProtocolPacket(2, 0x21)
        override var receiveCompose: ObservableTransformer<FcProtocolPacket, Unit>? = ObservableTransformer { up ->
            up.map {
                // Only the first payload byte is read, and keyData!! throws if the reply has no
                // payload. For example, a reply of [1] throws IllegalStateException, which the
                // retry accepts.
                when (it.keyData!![0].toInt()) {
                    0 -> Unit
                    2 -> throw FcAuthException(2)
                    else -> throw IllegalStateException()
                }
            }
        }
    }

    /** Built as FcDeviceConnector builds it, with its pre-connected operations (but auth and config). */
    private val connector = FcBaseConnector.Builder(core)
        .setMaxBatchSize(188)
        .setTestStrictMode(false)
        .setTestDeviceNameRegex(null)
        .setMessageHandler(messages)
        .build()
        .apply {
            // Registration order is send order: the first test expects (1,5), (2,0x20), (2,5),
            // (2,1), one pair per operation in this order.
            registerPreConnectedOperation(FcNoResponseOperation(AssistInfoPacketParser.setSdkFunction()), retry)
            registerPreConnectedOperation(checked, retry)
            registerPreConnectedOperation(UserInfoOperation().apply { updateUserInfo(true, 30, 180f, 70f) }, retry)
            // With null as its strategy, this operation has no retry.
            registerPreConnectedOperation(SetTimeOperation(), null)
        }

    @Before
    fun bluetoothOn() {
        WatchStandIn.switchPhoneBluetooth(true)
    }

    @After
    fun release() {
        connector.release()
    }

    /**
     * Polls every 10 ms and fails the test through assertTrue once 10 s have passed.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Reduces each reassembled packet to (cmd, key) so that counts and order can be compared.
     */
    private fun keys() = transport.packets.map { it.cmdId to it.keyId }

    /** (cmd, key) of the data frames the watch has taken so far, each written whole. */
    private fun written() = watch.received.filter { it[1] == 0.toByte() }.map { it[8].toInt() to it[10].toInt() }

    private fun connected() {
        // The reply to (2,0x20) must be programmed before connect, because the connector sends
        // that request during the pre-connected phase. A first byte of 0 lets checked succeed.
        transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, byteArrayOf(0)))
        connector.connect(watch.address)
        // connect returns before the link is up, so the helper waits for CONNECTED.
        until { connector.state == FcConnectorState.CONNECTED }
    }

    @Test
    fun connectedOnlyAfterThePreConnectedOperationsInOrder() {
        // Subscribing before connecting is what makes the recorded states start at CONNECTING.
        val states = connector.observerState().test()
        var seenAtConnected = emptyList<Pair<Int, Int>>()
        // Snapshots the written frames at the moment CONNECTED is emitted, which proves all four
        // pre-connected operations were written before it.
        connector.observerState().filter { it == FcConnectorState.CONNECTED }.subscribe { seenAtConnected = written() }

        connected()

        states.assertValues(FcConnectorState.CONNECTING, FcConnectorState.PRE_CONNECTED, FcConnectorState.CONNECTED)
        assertEquals(listOf(1 to 5, 2 to 0x20, 2 to 5, 2 to 1), seenAtConnected)
        assertEquals(watch.address, connector.device!!.address)
    }

    @Test
    fun aFailingPreConnectedOperationIsRetriedThenTheConnectionGivesUp() {
        val errors = connector.observerError().test()
        // A reply byte of 1 makes checked throw IllegalStateException, which the retry strategy
        // allows.
        transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, byteArrayOf(1)))
        connector.connect(watch.address)

        until {
            connector.disconnectedReason == FcDisconnectedReason.DISCONNECT_PRE_CONNECT_FAILED &&
                connector.state == FcConnectorState.DISCONNECTED
        }
        // One attempt plus two retries gives three sends of (2,0x20).
        assertEquals(3, keys().count { it == 2 to 0x20 })
        // A nextRetryTime of 0 shows that no reconnect is scheduled after a pre-connect failure.
        assertEquals(0L, connector.nextRetryTime)
        // The error reaches observerError wrapped, and its cause is the operation's own exception.
        assertTrue(errors.values().single().cause is IllegalStateException)

        // A refused login is not retried.
        transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, byteArrayOf(2)))
        connector.reconnect()
        until { errors.values().size == 2 }
        // Only one more (2,0x20) is sent, taking the count from 3 to 4, so the refused login is
        // never retried.
        assertEquals(4, keys().count { it == 2 to 0x20 })
        assertTrue(errors.values()[1].cause is FcAuthException)
    }

    @Test
    fun aLongValueIsSplitAndReassembledBothWaysAndDevicePacketsAreObserved() {
        connected()
        val sent = ByteArray(400) { it.toByte() }
        val answer = ByteArray(300) { (it * 7).toByte() }
        transport.answer(2, 0x30, FcProtocolPacket(2, 0x31, answer))
        // Cleared after connecting, so the frame sizes checked below belong to this exchange only.
        watch.received.clear()

        val reply = connector.singleResponseOperation(FcProtocolPacket(2, 0x30, sent), FcProtocolPacket(2, 0x31))
            .timeout(5, TimeUnit.SECONDS).blockingGet()

        assertArrayEquals(answer, reply.keyData)
        // The watch reassembled the 400-byte value whole from the split frames.
        assertArrayEquals(sent, transport.packets.last().keyData)
        // 8 + 5 + 400 bytes in pieces of at most 188; the watch's acknowledgement comes back.
        assertEquals(listOf(188, 188, 37), watch.received.map { it.size }.take(3))

        val packets = connector.observerProtocolPacket().test()
        val messageItems = connector.observerMessage().test()
        // Both packets reach observerProtocolPacket, but the handler turns only (4,9) into a
        // message.
        transport.push(FcProtocolPacket(4, 9), FcProtocolPacket(5, 9))
        packets.awaitCount(2)
        assertEquals(listOf(4 to 9, 5 to 9), packets.values().map { it.cmdId to it.keyId })
        // assertValuesOnly also checks that the message stream neither completed nor failed.
        messageItems.assertValuesOnly("message 9")
    }

    @Test
    fun aFrameWithAWrongCheckValueIsRefused() {
        connected()
        val packets = connector.observerProtocolPacket().test()
        // (4,2) with a wrong check value, then (4,1) with its own (0xAF 0x3A); sequences 7 and 8.
        val bad = byteArrayOf(0xAB.toByte(), 0, 0, 5, 0, 0, 0, 7, 4, 0, 2, 0, 0)
        val good = byteArrayOf(0xAB.toByte(), 0, 0, 5, 0xAF.toByte(), 0x3A, 0, 8, 4, 0, 1, 0, 0)
        // Cleared so that the first frame the watch receives is the connector's response to the
        // bad frame.
        watch.received.clear()

        transport.push(bad, good)

        // The bad frame is dropped, so the first packet observed is (4,1).
        assertEquals(4 to 1, packets.awaitCount(1).values().first().let { it.cmdId to it.keyId })
        // The refusal's last byte is 7, the sequence the bad frame carried in its header.
        val nak = byteArrayOf(0xAB.toByte(), 0x30, 0, 0, 0xFF.toByte(), 0xFF.toByte(), 0, 7)
        assertArrayEquals(nak, watch.received.first())
    }

    @Test
    fun rawModeHandsNotificationsThroughAndTheAcknowledgementCarriesTheSequence() {
        connected()
        // The last two bytes, 0x01 0x2C, are the sequence that the acknowledgement must echo.
        val endHeader = byteArrayOf(0xAB.toByte(), 0, 0, 0x0F, 0x12, 0x34, 0x01, 0x2C)
        val endFrame = byteArrayOf(5, 0, 0x41, 0, 0x0A) + ByteArray(10)
        // The request (5,0x23) is answered with a packet, then a raw notification, then a header
        // and body sent as separate notifications.
        transport.answer(
            5, 0x23,
            FcProtocolPacket(5, 0x41, byteArrayOf(1, 4)), byteArrayOf(0, 1, 0, 2, 1, 0), endHeader, endFrame
        )
        watch.received.clear()

        val samples = connector.operation(EcgOperation()).test().apply { await(5, TimeUnit.SECONDS) }

        samples.assertComplete()
        // The raw bytes 0,1,0,2,1,0, read as big-endian 16-bit values, give 1, 2 and 256.
        assertEquals(listOf(listOf(250), listOf(1, 2, 256)), samples.values().map { it.toList() })
        // The acknowledgement copies bytes 6 and 7 of endHeader into its own last two bytes.
        val ack = byteArrayOf(0xAB.toByte(), 0x10, 0, 0, 0xFF.toByte(), 0xFF.toByte(), 0x01, 0x2C)
        assertTrue(watch.received.any { it.contentEquals(ack) })
        // The stop request follows.
        until { transport.packets.last().keyData?.toList() == listOf<Byte>(0x10, 0, 0) }
    }

    @Test
    fun aDroppedLinkReportsItsReasonAndReconnects() {
        // With frequent reconnect on, the connector reconnects by itself after the drop, and the
        // test waits for that.
        core.setReConnectFrequent(true)
        connected()
        // No reply is programmed for (2,0x40), so this operation stays in flight until the link
        // drops.
        val running = connector.singleResponseOperation(FcProtocolPacket(2, 0x40), FcProtocolPacket(2, 0x41)).test()
        until { keys().last() == 2 to 0x40 }
        val states = connector.observerState().test()

        watch.dropLink()

        running.apply { await(5, TimeUnit.SECONDS) }.assertError(BleDisconnectedException::class.java)
        assertEquals(FcDisconnectedReason.DISCONNECT_LOST, connector.disconnectedReason)
        // A positive nextRetryTime means a reconnect is scheduled, unlike after a pre-connect
        // failure.
        assertTrue(connector.nextRetryTime > 0)
        until { connector.state == FcConnectorState.CONNECTED }
        assertEquals(FcConnectorState.DISCONNECTED, states.values().first())
        // (1,5) is sent twice because the pre-connected operations run again on reconnect.
        assertEquals(2, keys().count { it == 1 to 5 })
    }

    @Test
    fun operationsRunOneAtATimeHighPriorityFirst() {
        connected()
        // Left unanswered, this first operation holds the queue until the watch pushes its reply.
        val first = connector.singleResponseOperation(FcProtocolPacket(2, 0x40), FcProtocolPacket(2, 0x41)).test()
        until { keys().last() == 2 to 0x40 }
        val second = connector.singleResponseOperation(FcProtocolPacket(2, 0x42), FcProtocolPacket(2, 0x43)).test()
        val high = connector.operation(SetDateTimeOperation(2024, 0, 1, 0, 0, 0)).test()
        transport.answer(2, 0x42, FcProtocolPacket(2, 0x43))
        // After 300 ms nothing else has been written, since operations run one at a time.
        Thread.sleep(300)
        assertEquals(2 to 0x40, keys().last())

        transport.push(FcProtocolPacket(2, 0x41))

        first.apply { await(5, TimeUnit.SECONDS) }.assertValueCount(1)
        second.apply { await(5, TimeUnit.SECONDS) }.assertValueCount(1)
        high.apply { await(5, TimeUnit.SECONDS) }.assertComplete()
        // The high-priority (2,1) goes ahead of (2,0x42), although it was queued later.
        assertEquals(listOf(2 to 0x40, 2 to 1, 2 to 0x42), keys().takeLast(3))
    }
}
