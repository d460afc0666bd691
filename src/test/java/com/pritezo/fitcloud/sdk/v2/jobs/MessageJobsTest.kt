/*
 * Checks the message feature of a connected session against a simulated watch. Each test either
 * pushes packets as if from the watch and reads what the feature's message stream emits, or calls
 * a feature method and reads back the packet the phone wrote. Packets are keyed by a pair of
 * numbers. `s.await` and `s.sent` look up sends under that pair, and an optional third argument
 * picks the n-th send, counting from 0. JUnit builds a new instance for each test, so every test
 * gets its own freshly connected session.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.deviceInfo
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class MessageJobsTest {

    private val s = SdkSession().connect()
    private val message = s.connector.messageFeature()

    /**
     * Builds a string of n copies of one character. The tests use it to go past the length caps,
     * for example 130 characters against a 127-byte title.
     */
    private fun text(c: Char, n: Int) = String(CharArray(n) { c })

    @Test
    fun deviceEventStreamShowsPublicMessagesOnly() {
        // The observer is attached before anything is pushed, so every pushed packet reaches it.
        val messages = message.observerMessage().test()
        s.push(
            packet(2, 0x3C), packet(2, 0x92, bytes(1)), packet(2, 0x95, bytes(3, 'a'.code, 'b'.code, 'c'.code)),
            packet(7, 0x03, bytes(4)), packet(4, 0x20), packet(7, 0x01),
            packet(7, 0x08, bytes(1, 1)), // peripheral request: private, not shown
            packet(2, 0x99), // not a message
            packet(2, 0x7C),
        )
        // Nine packets are pushed but only seven events are expected, because the peripheral
        // request and the 2/0x99 packet produce nothing. The remaining packets map one-to-one and
        // in order to the types listed below: 2/0x3C gives 1, 2/0x92 gives 51, 2/0x95 gives 12,
        // 7/0x03 gives 33, 4/0x20 gives 11, 7/0x01 gives 21 and 2/0x7C gives 2.
        until { messages.values().size == 7 }
        assertEquals(listOf(1, 51, 12, 33, 11, 21, 2), messages.values().map { it.type })
        // The third event comes from the 2/0x95 packet. Its payload is a length byte 3 followed by
        // the three characters.
        assertEquals("abc", messages.values()[2].data)
    }

    @Test
    fun findPhoneAndFindWatch() {
        message.replayFindPhone().blockingAwait()
        message.stopFindPhone().blockingAwait()
        message.findDevice().blockingAwait()
        // Waiting for the last of the three sends means the counts below are taken after all of
        // them have gone out.
        s.await(2, 0x3B)
        assertEquals(listOf(1, 1, 1), listOf(s.sent(2, 0x3D).size, s.sent(2, 0x98).size, s.sent(2, 0x3B).size))
    }

    @Test
    fun remoteCamera() {
        message.setCameraStatus(true).blockingAwait()
        message.setCameraStatus(false).blockingAwait()
        // The flag is inverted on the wire: `true` is sent as 0 and `false` as 1, in the order the
        // two calls were made.
        assertArrayEquals(bytes(0), s.await(7, 0x02))
        assertArrayEquals(bytes(1), s.await(7, 0x02, 1))
    }

    @Test
    fun musicInfoAndState() {
        // Title cut at 127 bytes, artist at 96; duration as 4 bytes, high first.
        message.setMusicInfo(text('t', 130), text('a', 100), 0x01020304).blockingAwait()
        // Worked example: 130 't' characters are cut to 127 and 100 'a' characters to 96. The
        // header carries those two lengths, then the duration 0x01020304 as 1, 2, 3, 4, then the
        // cut texts.
        assertArrayEquals(
            bytes(127, 96, 1, 2, 3, 4) + text('t', 127).toByteArray() + text('a', 96).toByteArray(),
            s.await(2, 0x94)
        )
        message.setMusicInfo("T", "", 5).blockingAwait()
        // An empty artist gives length 0 and no bytes. The duration 5 becomes 0, 0, 0, 5.
        assertArrayEquals(bytes(1, 0, 0, 0, 0, 5, 'T'.code), s.await(2, 0x94, 1))
        // State, position (4 bytes) and speed in hundredths (2 bytes).
        message.setMusicState(1, 0x10203, 1.5f).blockingAwait()
        // State 1 comes first. The position 0x10203 becomes 0, 1, 2, 3, and speed 1.5 becomes 150
        // hundredths, sent as 0, 150.
        assertArrayEquals(bytes(1, 0, 1, 2, 3, 0, 150), s.await(2, 0x93))
    }

    @Test
    fun hangUpSmsReplies() {
        message.replayHangUpSms(true).blockingAwait()
        message.replayHangUpSms(false).blockingAwait()
        // `true` is sent as 0 and `false` as 0xFF.
        assertArrayEquals(bytes(0), s.await(2, 0x96))
        assertArrayEquals(bytes(0xFF), s.await(2, 0x96, 1))
    }

    @Test
    fun notificationPushInBothLayouts() {
        val messages = message.observerMessage().test()
        // Old layout: name in 20 bytes padded with spaces, content cut at 221 bytes.
        message.sendNotification(1, "Tom", text('c', 230)).blockingAwait()
        assertArrayEquals(
            "Tom".toByteArray() + ByteArray(17) { 0x20 } + bytes(0, 221) + text('c', 221).toByteArray(),
            s.await(4, 1)
        )
        assertEquals(listOf(23), messages.values().map { it.type }) // an incoming call ends the camera
        message.sendNotification(4, null, "hi").blockingAwait()
        // A null name is sent as 20 zero bytes, followed by the two-byte content length 2 and the
        // content.
        assertArrayEquals(ByteArray(20) + bytes(0, 2, 'h'.code, 'i'.code), s.await(4, 4))

        // The watch reports feature 267: name cut at 64 bytes, content at 176 after it.
        s.answer(2, 0x20, packet(2, 0x21, bytes(0x11, 44) + deviceInfo(267)))
        s.push(packet(2, 0x51))
        until { s.connector.configFeature().deviceInfo.isSupportFeature(267) }
        message.sendNotification(6, text('n', 70), text('c', 200)).blockingAwait()
        // In the new layout the name comes with a one-byte length (64 after the cut), then the
        // content with a two-byte length (0, 176).
        assertArrayEquals(
            bytes(64) + text('n', 64).toByteArray() + bytes(0, 176) + text('c', 176).toByteArray(),
            s.await(4, 6)
        )
    }
}
