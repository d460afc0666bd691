/*
 * Checks the settings feature end to end. Each call either writes a packet whose exact bytes are
 * checked, or sends a request answered by a canned watch reply whose decoding into model objects
 * is checked. Many tests also cover a truncated reply (format error), a missing feature number
 * (unsupported error) or an argument rejected up front. Times on the wire are one 32-bit
 * big-endian word: year minus 2000, month, day, hour, minute and second packed in 6, 4, 5, 5, 6
 * and 6 bits, as the unpacking in `setTime` shows. `changeFeatures` lets a test switch the
 * reported features mid-session.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit.SECONDS

/** The settings jobs, from FcSDK through the connector's settings feature to the watch. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class SettingsJobsTest {

    /** 2024-03-05 10:20:30 local time, and its 4 bytes on the wire. */
    private val time = GregorianCalendar(2024, 2, 5, 10, 20, 30).timeInMillis
    /**
     * Worked example: 0x60CAA51E split into 6/4/5/5/6/6 bits gives 24, 3, 5, 10, 20, 30, which is
     * 2024-03-05 10:20:30.
     */
    private val t4 = "60CAA51E"

    /**
     * Returns the session together with its settings feature, so tests can destructure both.
     */
    private fun session(vararg features: Int) = SdkSession(*features).connect().let { it to it.connector.settingsFeature() }

    /**
     * Waits up to ten seconds for the `Single` to terminate and asserts it failed with E. The
     * overload below does the same for a `Completable`.
     */
    private inline fun <reified E : Throwable> fails(single: Single<*>) =
        single.test().awaitDone(10, SECONDS).assertError(E::class.java)

    private inline fun <reified E : Throwable> fails(c: Completable) =
        c.test().awaitDone(10, SECONDS).assertError(E::class.java)

    @Test
    fun setTime() {
        val (s, f) = session()
        // Time packets may already have been sent while connecting, so the test counts them first
        // and reads only its own sends at index n and after.
        val n = s.sent(2, 1).size
        f.setTime(2024, 3, 5, 10, 20, 30).blockingAwait()
        assertArrayEquals(hex(t4), s.await(2, 1, n))
        // The wire time has whole-second resolution, so the lower bound is cut to whole seconds.
        val before = System.currentTimeMillis() / 1000 * 1000
        f.setTime().blockingAwait()
        // Folds the four bytes high first into one int; masking each byte with 0xFF keeps negative
        // bytes from smearing sign bits.
        val w = s.await(2, 1, n + 1)!!.fold(0) { a, b -> a shl 8 or (b.toInt() and 0xFF) }
        // Unpacks the time layout. The month is stored 1-based, hence the minus 1 for the
        // calendar.
        val sent = GregorianCalendar(2000 + (w ushr 26), (w ushr 22 and 15) - 1, w ushr 17 and 31, w ushr 12 and 31, w ushr 6 and 63, w and 63)
        assertTrue(sent.timeInMillis in before..System.currentTimeMillis())
    }

    @Test
    fun language() {
        val (s, f) = session()
        f.setLanguage(5).blockingAwait()
        // The language code is followed by three zero bytes.
        assertArrayEquals(bytes(5, 0, 0, 0), s.await(2, 0x3A))
        s.answer(2, 0xA5, packet(2, 0xA6, bytes(0x81)))
        assertEquals(0x81.toByte(), f.requestLanguage().blockingGet())
        // An empty reply carries no language byte and fails as a format error.
        s.answer(2, 0xA5, packet(2, 0xA6))
        fails<FcFormatException>(f.requestLanguage())
    }

    @Test
    fun exerciseGoal() {
        val (s, f) = session()
        f.setExerciseGoal(10000, 8000, 500).blockingAwait()
        // Each goal is four bytes high first: 10000 is 00002710, 8000 is 00001F40 and 500 is
        // 000001F4.
        assertArrayEquals(hex("00002710 00001F40 000001F4"), s.await(2, 0x06))
        f.setExerciseGoal(FcExerciseGoal(10000, 8000, 500, time)).blockingAwait()
        // The model form appends the goal's time and uses a different command, 0x9B.
        assertArrayEquals(hex("00002710 00001F40 000001F4 $t4"), s.await(2, 0x9B))
        s.answer(2, 0x99, packet(2, 0x9A, hex("00000064 000000C8 0000012C $t4")))
        assertEquals(FcExerciseGoal(100, 200, 300, time), f.requestExerciseGoal().blockingGet())
        // A reply without the trailing time is too short for the model.
        s.answer(2, 0x99, packet(2, 0x9A, hex("00000064 000000C8 0000012C")))
        fails<FcFormatException>(f.requestExerciseGoal())
    }

    @Test
    fun battery() {
        val (s, f) = session()
        // Reply bytes 1, 80, 78 decode as charging `true`, 80 and 78.
        s.answer(2, 0x1B, packet(2, 0x1C, bytes(1, 80, 78)))
        assertEquals(FcBatteryStatus(true, 80, 78), f.requestBattery().blockingGet())
        s.answer(2, 0x1B, packet(2, 0x1C, bytes(0, 80)))
        fails<FcFormatException>(f.requestBattery())
        // The failed request was still sent, so both requests appear.
        assertEquals(2, s.sent(2, 0x1B).size)
    }

    @Test
    fun unbindResetShutdownReboot() {
        val (s, f) = session()
        // Result byte 0 means unbound (`true`); 1 gives `false`.
        s.answer(3, 0x15, packet(3, 0x16, bytes(0)))
        assertTrue(f.unbindUser().blockingGet())
        s.answer(3, 0x15, packet(3, 0x16, bytes(1)))
        assertEquals(false, f.unbindUser().blockingGet())
        f.deviceReset().blockingAwait()
        f.deviceShutdown().blockingAwait()
        f.deviceReboot().blockingAwait()
        // Reset, shutdown and reboot send empty packets. A null from `await` counts as size 0.
        for (key in listOf(0x40, 0x41, 0x42)) assertEquals(0, s.await(2, key)?.size ?: 0)
        assertEquals(2, s.sent(3, 0x15).size)
    }

    @Test
    fun qrCodes() {
        val (s, f) = session(301, 295)
        f.setQrCode(0x01, "abé").blockingAwait()
        // "abé" is four bytes in UTF-8 because é takes two. The length 0004 is two bytes after the
        // type byte.
        assertArrayEquals(hex("01 0004 6162C3A9"), s.await(2, 0x85))
        // With these features, 275 bytes are rejected for type 0x01, while 347 bytes for type 0x80
        // are accepted. The rejected call sends nothing, so only two packets go out.
        fails<IllegalArgumentException>(f.setQrCode(0x01, "a".repeat(275)))
        f.setQrCode(0x80, "a".repeat(347)).blockingAwait()
        assertEquals(2, s.sent(2, 0x85).size)
        // The reply is a count followed by that many codes. With features 301 and 295 the result
        // also ends with 0x80.
        s.answer(2, 0xA0, packet(2, 0xA1, bytes(2, 0x01, 0x21)))
        assertEquals(listOf(0x01, 0x21, 0x80), f.requestSupportQrCodes().blockingGet())
        s.answer(2, 0xA0, packet(2, 0xA1, bytes(1, 0x21))) // a single code
        assertEquals(listOf(0x21, 0x80), f.requestSupportQrCodes().blockingGet())
        val (s2, f2) = session(297, 513)
        // With features 297 and 513 the list is built without asking the watch, so no 2/0xA0
        // request is sent.
        assertEquals(listOf(5, 6, 7, 8, 0x2C, 0x2D, 0x2E, 0x90, 0x91), f2.requestSupportQrCodes().blockingGet())
        assertEquals(0, s2.sent(2, 0xA0).size)
    }

    @Test
    fun weather() {
        val (s, f) = session(4, 276, 279)
        val today = FcWeatherToday(1, -5, 10, 3)
        val send = { f.setWeather("Paris", time, today, listOf(FcWeatherForecast(2, 0, 8))).blockingAwait() }
        send()
        // Worked example: t4, then the city length 05 and "Paris" as ASCII, then today's fields
        // 01, FB (-5), 0A, 03, then the forecast count 01 and the forecast 02 00 08.
        assertArrayEquals(hex("$t4 05 5061726973 01FB0A03 01 020008"), s.await(2, 0x07))
        send()
        f.setWeatherException(2).blockingAwait()
        assertArrayEquals(bytes(2), s.await(2, 0x67))
        send()
        send()
        // Waiting for the second weather packet shows one of the repeats after the first send went
        // out.
        s.await(2, 0x07, 1)
        s.connector.disconnect()
        s.connect()
        send()
        s.await(2, 0x07, 2)
        Thread.sleep(200)
        // Five identical sends produce only three packets, the third after reconnecting. The sleep
        // gives any extra packet time to arrive before counting.
        assertEquals(3, s.sent(2, 0x07).size)
        val (_, f2) = session()
        // Without features 4, 276 and 279, both weather calls fail as unsupported.
        fails<FcUnSupportFeatureException>(f2.setWeather("Paris", time, today, null))
        fails<FcUnSupportFeatureException>(f2.setWeatherException(1))
    }

    @Test
    fun alarms() {
        val (s, f) = session()
        // Worked example: count 01, id 03, then 9F, which decodes as enabled with repeat 0x1F.
        // 60CAA500 is 2024-03-05 10:20 under the time layout.
        s.answer(2, 0x03, packet(2, 0x04, hex("01 03 9F 60CAA500")))
        val a = f.requestAlarms().blockingGet().single()
        assertEquals(listOf(3, true, 0x1F, 2024, 3, 5, 10, 20), listOf(a.id, a.isEnabled, a.repeat, a.year, a.month, a.day, a.hour, a.minute))
        val b = FcAlarm(4).apply { isEnabled = false; year = 2024; month = 3; day = 6; hour = 7 }
        f.setAlarms(listOf(a, b)).blockingAwait()
        // The second alarm goes out as id 04, flag byte 00 (disabled, no repeat) and 60CC7000,
        // which is 2024-03-06 07:00.
        assertArrayEquals(hex("02 03 9F 60CAA500 04 00 60CC7000"), s.await(2, 0x02))
        // The count says two alarms but only one follows.
        s.answer(2, 0x03, packet(2, 0x04, hex("02 03 9F 60CAA500")))
        fails<FcFormatException>(f.requestAlarms())
    }

    @Test
    fun schedules() {
        val (s, f) = session(282)
        // Count 01, id 01, 80 (enabled, no repeat), the time, then type 02.
        s.answer(2, 0x6B, packet(2, 0x6C, hex("01 01 80 60CAA500 02")))
        val a = f.requestSchedules().blockingGet().single()
        assertEquals(listOf(1, true, 0, 2, 10, 20), listOf(a.id, a.isEnabled, a.repeat, a.type, a.hour, a.minute))
        a.type = 3
        f.setSchedules(listOf(a)).blockingAwait()
        assertArrayEquals(hex("01 01 80 60CAA500 03"), s.await(2, 0x6A))
        assertEquals(5, FcSchedule(5).apply { adjust() }.id) // a valid id stays
        f.setAllowDeviceModifySchedule(true).blockingAwait()
        f.setAllowDeviceModifySchedule(false).blockingAwait()
        // `true` is sent as 1 and `false` as 0. Index 1 holds the second call.
        assertArrayEquals(bytes(0), s.await(2, 0x71, 1))
        assertArrayEquals(bytes(1), s.sent(2, 0x71)[0])
        val (_, f2) = session()
        fails<FcUnSupportFeatureException>(f2.requestSchedules())
        fails<FcUnSupportFeatureException>(f2.setAllowDeviceModifySchedule(true))
    }

    @Test
    fun contacts() {
        val (s, f) = session(271)
        val list = listOf(FcContacts("Ann", "123"), FcContacts("Bob", "45"))
        f.setContacts(list).blockingAwait()
        // Each contact is an index byte, then the number with a length byte, then the name with a
        // length byte. The number comes before the name: 00 03 "123" 03 "Ann".
        assertArrayEquals(hex("02 00 03 313233 03 416E6E 01 02 3435 03 426F62"), s.await(2, 0x54))
        // The reply spans two packets, each starting with the total 02, and arrives with index 01
        // first. The result is still in index order.
        s.answer(2, 0x55, packet(2, 0x56, hex("02 01 02 3435 03 426F62")), packet(2, 0x56, hex("02 00 03 313233 03 416E6E")))
        assertEquals(list, f.requestContacts().blockingGet())
        // The declared number length 09 runs past the two bytes present.
        s.answer(2, 0x55, packet(2, 0x56, hex("01 00 09 3132")))
        fails<FcFormatException>(f.requestContacts())
    }

    @Test
    fun habits() {
        val (s, f) = session(296)
        val list = listOf(FcHabit(1, "Run", 7, 30, 0x7F, true), FcHabit(2, "Go", 22, 0, 1, false))
        f.setHabits(list).blockingAwait()
        // Each habit is id, a flag byte (FF is enabled with repeat 0x7F; 01 is disabled with
        // repeat 1), hour, minute, then the name with a length byte. For example, 22:00 is 16 00.
        assertArrayEquals(hex("02 01 FF 07 1E 03 52756E 02 01 16 00 02 476F"), s.await(2, 0xA2))
        // Each reply packet repeats the total 02 before its single habit.
        s.answer(2, 0xA3, packet(2, 0xA4, hex("02 01 FF 07 1E 03 52756E")), packet(2, 0xA4, hex("02 02 01 16 00 02 476F")))
        assertEquals(list, f.requestHabits().blockingGet())
        s.answer(2, 0xA3, packet(2, 0xA4, hex("01 01 FF 07")))
        fails<FcFormatException>(f.requestHabits())
    }

    @Test
    fun uiAndDial() {
        val (s, f) = session(263, 290, 285)
        s.answer(2, 0x43, packet(2, 0x44, hex("0002 0005")))
        // Two 2-byte fields are enough. The third value comes back as 0.
        assertEquals(FcUiInfo(2, 5, 0), f.requestUiInfo().blockingGet())
        s.answer(2, 0x43, packet(2, 0x44, hex("0002")))
        fails<FcFormatException>(f.requestUiInfo())
        // The dial request combines this space reply with the shape reply below into one push
        // info.
        s.answer(2, 0x52, packet(2, 0x53, hex("03 0001 10 01 0002 00 00010000")))
        s.answer(2, 0x7D, packet(2, 0x7E, hex("03 01 0168 0168 00")))
        val space = FcDialSpace(0x10, 1, 2, null, 0, 0x10000)
        assertEquals(FcDialPushInfo(3, 1, FcShape(1, 360, 360, 180), listOf(space)), f.requestDialPushInfo().blockingGet())
        // A shape reply with no dimensions gives a null shape but keeps the spaces.
        s.answer(2, 0x7D, packet(2, 0x7E, hex("03 01")))
        assertEquals(FcDialPushInfo(3, 1, null, listOf(space)), f.requestDialPushInfo().blockingGet())
        f.setDialComponent(1, bytes(2, 3)).blockingAwait()
        f.setDialComponent(0, null).blockingAwait()
        assertArrayEquals(bytes(0), s.await(2, 0x70, 1))
        // Index 1 with data [2, 3] is sent as 1, the length 2, then the data. Index 0 with null
        // data is just 0.
        assertArrayEquals(bytes(1, 2, 2, 3), s.sent(2, 0x70)[0])
    }

    /**
     * Accepts the expected exception or its cause, because a blocking call may rethrow an error
     * wrapped in another exception.
     */
    private inline fun <reified T : Throwable> fails(block: () -> Unit) =
        runCatching(block).exceptionOrNull().let { assertTrue("$it", it is T || it?.cause is T) }

    /** The watch reports [features] (the last one new) and tells the phone its config changed. */
    private fun SdkSession.changeFeatures(vararg features: Int) {
        // The info reply starts with 0x11, 44 followed by the feature list. Pushing 2/0x51 then
        // makes the phone refetch it.
        answer(2, 0x20, packet(2, 0x21, byteArrayOf(0x11, 44) + SdkSession.deviceInfo(*features)))
        push(packet(2, 0x51))
        // Waits until the last listed feature is visible, so later calls see the new feature set.
        SdkSession.until { connector.configFeature().deviceInfo.isSupportFeature(features.last()) }
    }

    @Test
    fun latestHealthData() {
        val s = SdkSession(265, 10, 13).connect()
        val settings = s.connector.settingsFeature()
        // After six zero bytes come 48=72, 62=98, 50=80, 78=120 and 10=16. Then 0DF2=3570 and
        // 0E6A=3690 become 35.7 and 36.9 in hundredths, and 28 is 40.
        s.answer(5, 0x42, packet(5, 0x43, hex("000000000000 48 62 50 78 10 00 0DF2 0E6A 28")))
        assertEquals(FcHealthDataResult(72, 98, 80, 120, 16, 35.7f, 36.9f, 40), settings.requestLatestHealthData().blockingGet())
        // The latest-health request carries no payload.
        assertEquals(0, s.await(5, 0x42)?.size ?: 0)
        // The reply ends before the temperature fields.
        s.answer(5, 0x42, packet(5, 0x43, hex("000000000000 48 62 50 78 10")))
        fails<FcFormatException> { settings.requestLatestHealthData().blockingGet() }
    }

    @Test
    fun games() {
        val s = SdkSession(14, 287).connect()
        val settings = s.connector.settingsFeature()
        // A count 2 followed by the type bytes.
        s.answer(2, 0x72, packet(2, 0x73, bytes(2, 1, 5)))
        assertArrayEquals(intArrayOf(1, 5), settings.requestSupportGameTypes().blockingGet())
        // Each game is a type byte, a 3-byte size and one more byte. Here 03 becomes 96 and 01
        // becomes 32.
        s.answer(2, 0x76, packet(2, 0x77, hex("02 01 000102 03 05 0A0B0C 01")))
        assertEquals(
            listOf(FcGameSpace(1, 0x102, 0xC0.toByte(), 96), FcGameSpace(5, 0x0A0B0C, 0xC1.toByte(), 32)),
            settings.requestGamePushInfo().blockingGet()
        )
        // No feature 293: all records come and are filtered by type
        s.answer(2, 0x74, packet(2, 0x75, hex("02 614C7209 05 003C 00000190 03 614C7209 01 0010 00000001 01")))
        val record = settings.requestHighestGameRecords(5).blockingGet().single()
        assertEquals(listOf(5, 60, 400, 3), listOf(record.type, record.duration, record.score, record.level))
        // 614C7209 under the time layout is 2024-05-06 07:08:09. The calendar month is 0-based,
        // hence the 4.
        assertEquals(GregorianCalendar(2024, 4, 6, 7, 8, 9).timeInMillis, record.timestamp)
        // Feature 293: the watch is asked for one type and sends bare 12-byte records
        s.changeFeatures(14, 287, 293)
        // There is no count prefix. The two trailing bytes are too few for a record, so only two
        // records result.
        s.answer(2, 0x90, packet(2, 0x91, hex("614C7209 05 003C 00000190 03 614C7209 05 0010 00000001 01 FFFF")))
        assertEquals(listOf(400, 1), settings.requestHighestGameRecords(5).blockingGet().map { it.score })
        assertArrayEquals(bytes(5), s.await(2, 0x90))
        settings.setGameRankingTrends(listOf(FcGameRankingTrend(0x0105, 2, FcGameRankingTrend.Trend.UP))).blockingAwait()
        // Count 01, type 0105, ranking 02, and the trend `UP` as 02.
        assertArrayEquals(hex("01 0105 02 02"), s.await(2, 0x8F))
        s.answer(2, 0x8D, packet(2, 0x8E, bytes(0)))
        // A result byte of 0 means `true`. The request is the flag, the 6-byte password, then 0168
        // and 04B0.
        assertTrue(settings.setLockGame(true, bytes(1, 2, 3, 4, 5, 6), 0x0168, 0x04B0).blockingGet())
        assertArrayEquals(hex("01 010203040506 0168 04B0"), s.await(2, 0x8D))
        // A password that is not six bytes is rejected at the call, before any packet is built.
        fails<IllegalArgumentException> { settings.setLockGame(true, bytes(1, 2, 3), 0, 0) }
    }

    @Test
    fun sportUiInfo() {
        val s = SdkSession(19).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0x80, packet(2, 0x81, hex("0002 0001 0102")))
        // A 2-byte count 0002 followed by 2-byte types.
        assertArrayEquals(intArrayOf(1, 0x102), settings.requestSupportSportUiTypes().blockingGet())
        s.answer(2, 0x82, packet(2, 0x83, hex("03 0001 01 0002 00 0003 01")))
        assertEquals(
            listOf(FcSportSpace(1, true, 0xD0.toByte()), FcSportSpace(2, false, 0xD1.toByte()), FcSportSpace(3, true, 0xD1.toByte())),
            settings.requestSportPushInfo().blockingGet()
        )
        // Both sport requests carry no payload.
        assertEquals(listOf(0, 0), listOf(s.await(2, 0x80)?.size ?: 0, s.await(2, 0x82)?.size ?: 0))
        // The count says two entries but only one follows.
        s.answer(2, 0x82, packet(2, 0x83, hex("02 0001 01")))
        fails<FcFormatException> { settings.requestSportPushInfo().blockingGet() }
    }

    @Test
    fun screenLock() {
        val s = SdkSession(280).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0x68, packet(2, 0x69, bytes(0)))
        // A result byte of 0 means `true`. The request is the flag followed by the 6-byte
        // password.
        assertTrue(settings.setLockScreen(true, bytes(1, 2, 3, 4, 5, 6)).blockingGet())
        assertArrayEquals(hex("01 010203040506"), s.await(2, 0x68))
        // A 5-byte password is rejected at the call.
        fails<IllegalArgumentException> { settings.setLockScreen(false, bytes(1, 2, 3, 4, 5)) }
    }

    @Test
    fun customLabels() {
        val s = SdkSession(300).connect()
        s.connector.settingsFeature().setCustomLabels(listOf("ab", "", "x".repeat(70))).blockingAwait()
        // Each label is a length byte followed by its bytes, with no count in front. The empty
        // label is a bare 0, and 70 characters are cut to 64.
        assertArrayEquals(bytes(2, 'a'.code, 'b'.code, 0, 64) + ByteArray(64) { 'x'.code.toByte() }, s.await(2, 0x9F))
    }

    @Test
    fun powerSaveMode() {
        val s = SdkSession(302).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0xA7, packet(2, 0xA8, hex("01 0168 05DC")))
        // The reply's end time 05DC (1500) comes back as 1439.
        assertEquals(FcPowerSaveMode(true, 360, 1439), settings.requestPowerSaveMode().blockingGet())
        settings.setPowerSaveMode(FcPowerSaveMode(true, 360, 1500)).blockingAwait()
        // Without feature 303, only the on/off byte is sent.
        assertArrayEquals(bytes(1), s.await(2, 0xA9))
        s.changeFeatures(302, 303)
        settings.setPowerSaveMode(FcPowerSaveMode(true, 360, 1500)).blockingAwait()
        // With feature 303 the times are sent too, and an end of 1500 is sent as 059F (1439).
        assertArrayEquals(hex("01 0168 059F"), s.await(2, 0xA9, 1))
    }

    @Test
    fun agentData() {
        val s = SdkSession(299).connect()
        val settings = s.connector.settingsFeature()
        settings.setAliAgentData(ByteArray(400) { it.toByte() }).blockingAwait()
        // Each chunk header is the chunk count 02, the chunk index, the total length 0190 (400)
        // and this chunk's length. 400 bytes split into 017D (381) and 0013 (19).
        assertArrayEquals(hex("02 00 0190 017D") + ByteArray(381) { it.toByte() }, s.await(2, 0x9D))
        assertArrayEquals(hex("02 01 0190 0013") + ByteArray(19) { (381 + it).toByte() }, s.await(2, 0x9D, 1))
        // An empty payload sends nothing, which the final count of two packets confirms.
        settings.setAliAgentData(ByteArray(0)).blockingAwait()
        val received = settings.observerAliAgentData().test()
        // A chunk of a payload that never started is dropped
        s.push(packet(2, 0x9E, hex("02 01 0005 0002 0102")), packet(2, 0x9E, hex("02 00 0005 0003 AABBCC")), packet(2, 0x9E, hex("02 01 0005 0002 DDEE")))
        received.awaitCount(1)
        assertArrayEquals(hex("AABBCCDDEE"), received.values().single())
        assertEquals(2, s.sent(2, 0x9D).size)
    }

    @Test
    fun audioDevice() {
        val s = SdkSession().connect()
        val settings = s.connector.settingsFeature()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A1:B2:C3:D4:E5:F6")
        shadowOf(device).setCreatedBond(true) // the user will accept the pairing
        // A null address is mapped to "" so it can be compared in the list below.
        val addresses = settings.observerAudioDeviceAddress().map { it.value ?: "" }.test()
        // Auto-bond is switched on before the address arrives, so the valid address leads to
        // bonding.
        settings.setAudioDeviceAutoBond(true)
        // A payload that is not 6 bytes is no address
        s.push(packet(2, 0x84, hex("A1B2C3D4E5")), packet(2, 0x84, hex("A1B2C3D4E5F6")))
        addresses.awaitCount(2)
        assertEquals(listOf("", "A1:B2:C3:D4:E5:F6"), addresses.values())
        assertTrue(settings.isAudioDeviceSupport && settings.isAudioDeviceAutoBond)
        // Bonding completes because the shadow device was told the bond would be created.
        SdkSession.until { device.bondState == BluetoothDevice.BOND_BONDED }
        settings.unbindAudioDevice().blockingAwait()
        // Unbinding removes the bond and clears the stored address.
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals(null, settings.audioDeviceAddress)
    }

    @Test
    fun gSensorStream() {
        val s = SdkSession().connect()
        val settings = s.connector.settingsFeature()
        // After the start reply 1, the first frame's values 0001, FFFE and 0100 read as signed
        // 16-bit high-first numbers are 1, -2 and 256. The 3-byte frame is too short.
        s.answer(5, 0x58, packet(5, 0x59, bytes(1)), hex("5A5A 0001 FFFE 0100"), hex("5A5A01"))
        // Items carry the frame's axes in the order y, z, x; a frame of another form is an invalid item
        assertEquals(
            listOf(FcGSensorData(true, -2, 256, 1), FcGSensorData(false, 0, 0, 0)),
            settings.openGSensorData().take(2).toList().blockingGet()
        )
        // `take(2)` ends the stream after two items, which sends the empty stop packet 5/0x5B.
        assertEquals(0, s.await(5, 0x5B)?.size ?: 0)
        s.answer(5, 0x58, packet(5, 0x59, bytes(0)))
        // A start reply of 0 makes the stream fail instead of emitting.
        fails<FcGSensorStartFailedException> { settings.openGSensorData().blockingFirst() }
    }
}
