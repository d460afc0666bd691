/*
 * Runs the typed and raw receive operations against a shadowed connection whose transport answers
 * the start command with a scripted packet sequence. Each test first checks a transfer whose data
 * matches the announced total. It then checks one whose end packet announces a different total:
 * that operation must fail with FcSyncTerminateException, and the status sent on key 0x20 changes
 * from 0 to 1. The chunk sizes each operation reports are collected in sizes.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.WatchConnection
import com.pritezo.fitcloud.sdk.v2.WatchConnection.Companion.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ReceiveOperationsTest {

    private val link = WatchConnection("C0:00:00:00:03:01").apply { connect() }
    private val sizes = CopyOnWriteArrayList<Int>()

    @After
    fun release() = link.connector.release()

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * This is the payload of the latest status packet, which the operation sends after it
     * finishes.
     */
    private fun status() = link.sent(5, 0x20).last()

    @Test
    fun typedTransferIsCheckedAgainstTheAnnouncedTotal() {
        // The start packet announces a total of 4 as a big-endian 4-byte value, and the 3 + 1 data
        // bytes match it.
        val start = FcProtocolPacket(5, 7, bytes(0, 0, 0, 4))
        val data = arrayOf(FcProtocolPacket(5, 0x30, bytes(1, 2, 3)), FcProtocolPacket(5, 0x30, bytes(4)))
        link.transport.answer(5, 1, start, *data, FcProtocolPacket(5, 8, bytes(0, 0, 0, 4)))

        val ok = link.connector.operation(TypedReceiveOperation(3) { sizes += it }).test()

        ok.await(5, TimeUnit.SECONDS)
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4)), ok.values().single().map { it.toList() })
        // The constructor argument 3 becomes the payload of the operation's start command.
        assertEquals(listOf(listOf<Byte>(3)), link.sent(5, 1))
        assertEquals(listOf(3, 1), sizes)
        // The status goes out after the result is delivered, so the test has to wait for it.
        until { link.sent(5, 0x20).isNotEmpty() }
        assertEquals(listOf<Byte>(0), status())

        link.transport.answer(5, 1, start, *data, FcProtocolPacket(5, 8, bytes(0, 0, 0, 5)))
        link.connector.operation(TypedReceiveOperation(3) {}).test().apply { await(5, TimeUnit.SECONDS) }
            .assertError(FcSyncTerminateException::class.java)
        until { link.sent(5, 0x20).size == 2 }
        assertEquals(listOf<Byte>(1), status())
    }

    @Test
    fun rawTransferIsCheckedAgainstTheAnnouncedTotal() {
        val chunk = ByteArray(20) { it.toByte() }
        // Shaped like a frame header but not followed by the end packet: it is data.
        val headerLike = bytes(0xAB, 0, 0, 9, 1, 2, 3, 4)
        val tail = bytes(9, 8, 7, 6, 5)
        val endHeader = bytes(0xAB, 0, 0, 9, 0x55, 0x66, 0x01, 0x02)
        // The chunks add up to 20 + 8 + 5 = 33, matching the announced 33. answer(34) changes only
        // the total carried by the end packet.
        fun answer(total: Int) = link.transport.answer(
            5, 1, FcProtocolPacket(5, 7, bytes(0, 0, 0, 33)), chunk, headerLike, tail, endHeader,
            bytes(5, 0, 8, 0, 4, 0, 0, 0, total)
        )
        answer(33)

        val ok = link.connector.operation(RawDataReceiveOperation { sizes += it }).test()

        ok.await(5, TimeUnit.SECONDS)
        assertEquals(listOf(chunk.toList(), headerLike.toList(), tail.toList()), ok.values().single().map { it.toList() })
        assertEquals(listOf(20, 8, 5), sizes)
        // The raw operation's start command carries 7.
        assertEquals(listOf(listOf<Byte>(7)), link.sent(5, 1))
        // The end frame is acknowledged with its own sequence (0x0102), then the status goes out.
        val ack = bytes(0xAB, 0x10, 0, 0, 0xFF, 0xFF, 0x01, 0x02)
        until { link.sent(5, 0x20).isNotEmpty() }
        assertTrue(link.watch.received.any { it.contentEquals(ack) })
        assertEquals(listOf<Byte>(0), status())

        answer(34)
        link.connector.operation(RawDataReceiveOperation {}).test().apply { await(5, TimeUnit.SECONDS) }
            .assertError(FcSyncTerminateException::class.java)
        until { link.sent(5, 0x20).size == 2 }
        assertEquals(listOf<Byte>(1), status())
    }
}
