/*
 * Checks the connector's data jobs against a scripted watch: the multi-type health sync with its
 * framing and acknowledgements, live health and ECG streams, and the phone-assisted sport session.
 * Each test scripts the watch's replies with answer, feeds frames the watch sends unasked with
 * push, and then reads back the SDK's commands with await and sent. Payload hex strings are built
 * by hand, so their field widths must match what the parsers read. The worked numbers below show
 * how the fields map to the decoded models.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.exception.FcEcgStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcSyncBusyException
import com.pritezo.fitcloud.sdk.exception.FcSyncStartFailedException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class DataJobsTest {

    /** 2024-03-05 10:20:30 local time, and its 4-byte form. */
    private val time = GregorianCalendar(2024, 2, 5, 10, 20, 30).timeInMillis
    private val t4 = "60CAA51E"

    @Test
    fun healthDataSync() {
        val s = SdkSession(5) // ECG: types 1, 2, 255 and 7
        val data = s.connector.dataFeature()
        val states = data.observerSyncState().test()
        // Before the device info is read the device is simulated.
        data.syncData().test().assertError(IllegalStateException::class.java)
        s.connect()
        s.answer(5, 0x05, packet(5, 0x06, hex("0000001A")))
        s.answer(2, 0x37, packet(2, 0x38, bytes(0, 0, 0, 0)))
        // Today's totals: 0x3E8 = 1000 steps, 0x320 = 800 m, 0x13BA = 5050 cal, then 0x78 = 120,
        // 0xC8 = 200 and 0x1E = 30 of sleep. The three 2-byte values 72, 120 and 80 are heart rate
        // and the pressures, as asserted at the end.
        s.answer(5, 0x21, packet(5, 0x22, hex("000003E8 00000320 000013BA 00000078 000000C8 0000001E 0048 0078 0050")))
        val sync = data.syncData().test()
        // A second sync started while the first is running fails at once with FcSyncBusyException.
        data.syncData().test().assertError(FcSyncBusyException::class.java)
        // Steps: one frame of one item, 1000 steps, 800 m, 5050 cal; sleep: nothing; ECG raw.
        s.await(5, 1, 0)
        // A step frame opens with (5, 7), carries a 14-byte body of time, count 1 and the three
        // values, and closes with (5, 8) giving length 0x0E = 14, the body's size.
        s.push(packet(5, 7), packet(5, 0x30, hex("$t4 0001 0000 03E8 0320 13BA")), packet(5, 8, hex("0000000E")))
        s.await(5, 1, 1)
        // An empty frame of length 0 makes the sleep result null.
        s.push(packet(5, 7), packet(5, 8, hex("00000000")))
        s.await(5, 1, 2)
        // For ECG, (5, 7) announces 12 bytes, and the body of time, rate and two samples is
        // exactly 12 bytes. An end pair follows, which the watch expects to have acknowledged.
        s.push(packet(5, 7, hex("0000000C")), hex("$t4 0002 0000 0102 0304"), hex("AB000009 0000 0007"), hex("0500080004 0000000C"))
        sync.awaitDone(10, SECONDS).assertComplete()

        // The sync start (2, 0x37) carries no payload.
        assertEquals(listOf(null), s.sent(2, 0x37))
        assertEquals(listOf(1, 2, 7), s.sent(5, 1).map { it!!.single().toInt() })
        // Acknowledgements are sent asynchronously, so the test waits for all three before
        // comparing their bytes.
        until { s.sent(5, 0x20).size == 3 }
        assertEquals(List(3) { listOf<Byte>(0) }, s.sent(5, 0x20).map { it!!.toList() })
        assertTrue(s.watch.received.any { it.contentEquals(hex("AB100000FFFF0007")) })
        val (steps, sleep, today, ecg) = sync.values()
        // Type 255 comes from the (5, 0x21) reply rather than from a frame, and it sits between
        // sleep and ECG.
        assertEquals(listOf(1, 2, 255, 7), sync.values().map { it.type })
        // Distance and calories are divided by 1000: 800 gives 0.8 and 5050 gives 5.05.
        steps.toStep()!!.single().run { assertEquals(listOf(time, 1000, 0.8f, 5.05f), listOf(timestamp, step, distance, calories)) }
        assertNull(sleep.toSleep())
        today.toTodayTotal()!!.run {
            assertEquals(listOf(1000, 800, 5050, 120, 200, 30, 72, 120, 80),
                listOf(step, distance, calories, deepSleep, lightSleep, soberSleep, heartRate, sbp, dbp))
        }
        ecg.toEcg()!!.single().run { assertEquals(listOf(time, 100, listOf(0x0102, 0x0304)), listOf(timestamp, samplingRate, items)) }
        assertEquals(listOf(-128, 0, 53, 100, 127), states.values())

        // The watch refuses the start (reason 2).
        s.answer(2, 0x37, packet(2, 0x38, bytes(2, 0, 0, 0)))
        data.syncData().test().awaitDone(10, SECONDS).assertError(FcSyncStartFailedException::class.java)
        // A refused start leaves -3 as the last sync state.
        assertEquals(-3, states.values().last())
    }

    @Test
    fun liveHealthMeasurement() {
        val s = SdkSession(10, 13, 21).connect() // extended block, extra value, one-off blood pressure
        val data = s.connector.dataFeature()
        // The start command carries the type, 1 and the given argument 3; closing sends the type
        // followed by 0 and 0.
        val hr = data.openHealthRealTimeData(0x21, 3).test()
        assertArrayEquals(bytes(0x21, 1, 3), s.await(5, 0x23))
        // In this 17-byte body, 0x48 = 72, 0x62 = 98, 0x50 = 80, 0x78 = 120 and 0x10 = 16. Then
        // 0x0E42 = 3650 and 0x0E74 = 3700 come out as 36.5 and 37.0, divided by 100, and 0x28 =
        // 40.
        s.push(packet(5, 0x24, hex("000000000000 48 62 50 78 10 01 0E42 0E74 28")))
        until { hr.values().size == 1 }
        assertEquals(FcHealthDataResult(72, 98, 80, 120, 16, 36.5f, 37.0f, 40), hr.values()[0])
        // Disposing the subscription sends the stop command.
        hr.dispose()
        assertArrayEquals(bytes(0x21, 0, 0), s.await(5, 0x23, 1))

        // One-off blood pressure ends once both pressures are there.
        val bp = data.openHealthRealTimeData(4).test()
        // Without an argument, the start command carries 2 in its last byte.
        assertArrayEquals(bytes(4, 1, 2), s.await(5, 0x23, 2))
        // The all-zero packet is emitted but does not end the stream. The second packet, with 0x50
        // and 0x78 as the pressures, completes it with two values.
        s.push(packet(5, 0x24, ByteArray(17)), packet(5, 0x24, hex("000000000000 00 00 50 78 00 00 0000 0000 00")))
        bp.awaitDone(5, SECONDS).assertComplete().assertValueCount(2)
        assertEquals(listOf(80, 120), bp.values()[1].run { listOf(diastolicPressure, systolicPressure) })
        assertArrayEquals(bytes(4, 0, 0), s.await(5, 0x23, 3))

        // A packet without the extended block is too short.
        val short = data.openHealthRealTimeData(1).test()
        s.await(5, 0x23, 4)
        // Eleven bytes stop short of the extended block this session enables, so parsing fails.
        s.push(packet(5, 0x24, ByteArray(11)))
        short.awaitDone(5, SECONDS).assertError(FcFormatException::class.java)
    }

    @Test
    fun ecg() {
        val s = SdkSession().connect()
        val ecg = s.connector.dataFeature().openEcgRealTimeData().test()
        assertArrayEquals(bytes(0x10, 1, 0), s.await(5, 0x23))
        val end = hex("AB00000F 0000 0009")
        // Divisor 4 gives 250 Hz; an end pair whose byte 5 is 1 is dropped and streaming goes on.
        s.push(packet(5, 0x41, bytes(1, 4)), hex("0001 0002"), end, hex("050041000A 01") + ByteArray(9), hex("0003"),
            end, hex("050041000A 00") + ByteArray(9))
        // The last end pair, whose byte 5 is 0, completes the stream.
        ecg.awaitDone(5, SECONDS).assertComplete()
        // The first value is the rate (1000 / 4 = 250); after it, each chunk of samples comes out
        // as it was sent.
        assertEquals(listOf(listOf(250), listOf(1, 2), listOf(3)), ecg.values().map { it.toList() })
        // The end pair is acknowledged with the same trailing id, 0009.
        until { s.watch.received.any { it.contentEquals(hex("AB100000FFFF0009")) } }
        assertArrayEquals(bytes(0x10, 0, 0), s.await(5, 0x23, 1))

        val refused = s.connector.dataFeature().openEcgRealTimeData().test()
        s.await(5, 0x23, 2)
        // A start reply whose first byte is 0 is a refusal and errors the stream.
        s.push(packet(5, 0x41, bytes(0, 0)))
        refused.awaitDone(5, SECONDS).assertError(FcEcgStartFailedException::class.java)
    }

    @Test
    fun phoneAssistedSport() {
        val s = SdkSession(20).connect()
        val data = s.connector.dataFeature()
        // The session id is the start time in seconds, which is why t4 heads every sport command.
        val id = (time / 1000).toInt()
        data.startSportRealTime(id, 4).blockingAwait()
        // Start with type 4 sends the id, 0x0004, byte 01 and a zero 4-byte value.
        assertArrayEquals(hex("$t4 0004 01 00000000"), s.await(5, 0x45))
        // Type 5 is rejected by throwing before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { data.startSportRealTime(id, 5) }

        s.answer(5, 0x48, packet(5, 0x49, hex("$t4 0000 02 00")))
        assertEquals(FcSportRealTimeStatus(id, 2), data.requestSportRealTimeStatus().blockingGet())
        // Pause sends byte 02 with 30 as 0x1E; resume later sends byte 03 with 40 as 0x28.
        assertEquals(true, data.pauseSportRealTime(id, 30).blockingGet())
        assertArrayEquals(hex("$t4 0000 02 0000001E"), s.await(5, 0x45, 1))
        // Another session's id: nothing is sent.
        assertEquals(false, data.resumeSportRealTime(id + 1, 40).blockingGet())
        assertEquals(true, data.resumeSportRealTime(id, 40).blockingGet())
        assertArrayEquals(hex("$t4 0000 03 00000028"), s.await(5, 0x45, 2))

        // Distance 1.5 goes out as 0x96 = 150, scaled by 100; 50, 360 and 600 go out as 0x32,
        // 0x168 and 0x258.
        data.reportSportRealTimeData(id, 1.5f, 50, 360, 600).blockingAwait()
        assertArrayEquals(hex("$t4 00000096 00000032 00000168 00000258"), s.await(5, 0x47))
        val status = data.observerSportRealTimeStatus().test()
        val values = data.observerSportRealTimeData().test()
        // A status push carrying 08 and a data push carrying 0x64 = 100 and 0x5A = 90 decode to
        // status 8 and data (100, 90) for the same id.
        s.push(packet(5, 0x44, hex("0000 08 $t4 00000000")), packet(5, 0x46, hex("$t4 00000064 00000000 5A")))
        until { status.values().size == 1 && values.values().size == 1 }
        assertEquals(FcSportRealTimeStatus(id, 8), status.values()[0])
        assertEquals(FcSportRealTimeData(id, 100, 90), values.values()[0])

        // Stop sends byte 00 with a zero value.
        data.stopSportRealTime(id).blockingAwait()
        assertArrayEquals(hex("$t4 0000 00 00000000"), s.await(5, 0x45, 3))
    }
}
