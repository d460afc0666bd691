/*
 * Checks the production feature, which covers factory-style commands such as engineering mode,
 * renaming, Bluetooth address, sub-project number, raw G-sensor and raw sleep streams, and assist
 * info. Each test builds its own session with the features it needs. It registers canned watch
 * replies with `s.answer` before calling the feature, then checks the returned value and the bytes
 * written. Each failure case swaps in a short, refused or out-of-order reply and expects the
 * matching SDK exception.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.model.production.FcAssistInfo
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ProductionJobsTest {

    /**
     * Connects a fresh session whose watch reports the given feature numbers.
     */
    private fun session(vararg features: Int) = SdkSession(*features).connect()

    @Test
    fun engineeringModeAndSuccessPage() {
        val s = session()
        val p = s.connector.productionFeature()
        p.setEngineeringMode().blockingAwait()
        p.setSuccessPage(300, 5, 2).blockingAwait()
        // Waiting for the engineering-mode packet first shows it went out before the page packet
        // is checked.
        s.await(2, 0x7F)
        // Worked example: 300 becomes 012C and 5 becomes 0005, each two bytes high first. The 2
        // follows as one byte, then a trailing 00.
        assertArrayEquals(hex("012C 0005 02 00"), s.await(2, 0x6F))
    }

    @Test
    fun deviceAndAudioDeviceRename() {
        val s = session(278)
        val p = s.connector.productionFeature()
        // A result byte of 0 is read as success (`true`). The audio rename below gets 1 and so
        // returns `false`.
        s.answer(2, 0x65, packet(2, 0x66, bytes(0)))
        s.answer(2, 0x88, packet(2, 0x89, bytes(1)))
        assertEquals(true, p.setDeviceName(0x5A, 1, true, false, '-'.code.toByte(), "Watch").blockingGet())
        // The separator '-' goes out as 2D, and the name length 05 comes right before the name
        // bytes.
        assertArrayEquals(hex("5A 01 00 01 2D 05") + "Watch".toByteArray(), s.await(2, 0x65))
        assertEquals(true, p.setDeviceName(0, 2, false, false, 0, null).blockingGet())
        // A null name is sent as length 0 with no name bytes.
        assertArrayEquals(bytes(0, 2, 0, 0, 0, 0), s.await(2, 0x65, 1))
        // The name is limited to 13 bytes when the broadcast name takes a suffix.
        p.setDeviceName(0x5A, 1, true, true, 0, "FourteenBytes!").test().assertError(IllegalArgumentException::class.java)
        // The rejected name never reaches the watch, so only the two earlier renames were sent.
        assertEquals(2, s.sent(2, 0x65).size)

        assertEquals(false, p.setAudioDeviceName(0x5A, 1, 3, '_'.code.toByte(), "Ear").blockingGet())
        assertArrayEquals(hex("5A 01 03 5F 03") + "Ear".toByteArray(), s.await(2, 0x88))
    }

    @Test
    fun bluetoothAddress() {
        val s = session()
        s.answer(2, 0x5E, packet(2, 0x5F, bytes(0)))
        assertEquals(true, s.connector.productionFeature().setDeviceAddress(0x112233445566L, 1).blockingGet())
        // The 48-bit address is written low byte first (0x112233445566 becomes 66 55 44 33 22 11),
        // followed by the 01 argument.
        assertArrayEquals(hex("665544332211 01"), s.await(2, 0x5E))
        // A reply without a result is a format error.
        s.answer(2, 0x5E, packet(2, 0x5F))
        s.connector.productionFeature().setDeviceAddress(1L, 0).test().awaitDone(5, TimeUnit.SECONDS)
            .assertError(FcFormatException::class.java)
    }

    @Test
    fun subProjectNumber() {
        val s = session()
        s.answer(1, 0x03, packet(1, 0x04, bytes(0x85)))
        // The string "1A" is read as hex 0x1A and sent after a 0 byte. The reply byte 0x85 comes
        // back as the result.
        assertEquals(0x85, s.connector.productionFeature().setSubProjectNum("1A").blockingGet())
        assertArrayEquals(bytes(0, 0x1A), s.await(1, 0x03))
        // A string that is not hex fails at the call itself, before any stream is built.
        assertThrows(IllegalArgumentException::class.java) { s.connector.productionFeature().setSubProjectNum("x") }
    }

    @Test
    fun rawGSensorStream() {
        val s = session()
        // After the start reply, each further chunk is emitted on the stream unchanged, one
        // emission per chunk.
        s.answer(5, 0x31, packet(5, 0x33, bytes(1)), bytes(1, 2, 3), bytes(4, 5))
        val stream = s.connector.productionFeature().openGSensorRealTimeData().test()
        SdkSession.until { stream.values().size == 2 }
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), stream.values().map { it.toList() })
        stream.dispose()
        // Disposing the stream sends the stop packet 5/0x32.
        s.await(5, 0x32)
        // The watch refuses to start: the stream fails and the stop packet still goes out.
        s.answer(5, 0x31, packet(5, 0x33, bytes(0)))
        s.connector.productionFeature().openGSensorRealTimeData().test().awaitDone(5, TimeUnit.SECONDS)
            .assertError(FcGSensorStartFailedException::class.java)
        s.await(5, 0x32, 1)
    }

    @Test
    fun rawSleepData() {
        val s = session()
        // One frame at 2024-03-05 01:00 with two items, spread over the seven packets.
        val parts = listOf(hex("60CA1000 00"), hex("02 0000"), hex("0102"), hex("0304"), bytes(), bytes(), bytes())
        s.answer(5, 0x50, *parts.mapIndexed { i, b -> packet(5, 0x51 + i, b) }.toTypedArray())
        val items = s.connector.productionFeature().requestSleepRaw().blockingGet()
        val t = GregorianCalendar(2024, 2, 5, 1, 0).timeInMillis
        // The second item is stamped 300000 ms, or five minutes, after the first.
        assertEquals(listOf(FcSleepRawItem(t, 0x0102), FcSleepRawItem(t + 300000, 0x0304)), items)
        s.await(5, 0x50)
        // A packet out of order ends the transfer.
        s.answer(5, 0x50, packet(5, 0x51, bytes(1)), packet(5, 0x53, bytes(2)))
        s.connector.productionFeature().requestSleepRaw().test().awaitDone(5, TimeUnit.SECONDS)
            .assertError(FcSyncTerminateException::class.java)
    }

    @Test
    fun assistInfo() {
        val s = session()
        s.answer(2, 0x60, packet(2, 0x61, hex("0FA0 12 34")))
        // 0FA0 is 4000, followed by the single bytes 0x12 and 0x34.
        assertEquals(FcAssistInfo(4000, 0x12, 0x34), s.connector.productionFeature().requestAssistInfo().blockingGet())
        s.await(2, 0x60)
        // Only the first two bytes are present, too few for the result.
        s.answer(2, 0x60, packet(2, 0x61, hex("0FA0")))
        s.connector.productionFeature().requestAssistInfo().test().awaitDone(5, TimeUnit.SECONDS)
            .assertError(FcFormatException::class.java)
    }
}
