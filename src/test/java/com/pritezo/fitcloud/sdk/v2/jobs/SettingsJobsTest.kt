package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit.SECONDS

/** J8-J19: the settings jobs, from FcSDK through the connector's settings feature to the watch. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class SettingsJobsTest {

    /** 2024-03-05 10:20:30 local time, and its 4 bytes on the wire. */
    private val time = GregorianCalendar(2024, 2, 5, 10, 20, 30).timeInMillis
    private val t4 = "60CAA51E"

    private fun session(vararg features: Int) = SdkSession(*features).connect().let { it to it.connector.settingsFeature() }

    private inline fun <reified E : Throwable> fails(single: Single<*>) =
        single.test().awaitDone(10, SECONDS).assertError(E::class.java)

    private inline fun <reified E : Throwable> fails(c: Completable) =
        c.test().awaitDone(10, SECONDS).assertError(E::class.java)

    @Test
    fun setTime() {
        val (s, f) = session()
        val n = s.sent(2, 1).size
        f.setTime(2024, 3, 5, 10, 20, 30).blockingAwait()
        assertArrayEquals(hex(t4), s.await(2, 1, n))
        val before = System.currentTimeMillis() / 1000 * 1000
        f.setTime().blockingAwait()
        val w = s.await(2, 1, n + 1)!!.fold(0) { a, b -> a shl 8 or (b.toInt() and 0xFF) }
        val sent = GregorianCalendar(2000 + (w ushr 26), (w ushr 22 and 15) - 1, w ushr 17 and 31, w ushr 12 and 31, w ushr 6 and 63, w and 63)
        assertTrue(sent.timeInMillis in before..System.currentTimeMillis())
    }

    @Test
    fun language() {
        val (s, f) = session()
        f.setLanguage(5).blockingAwait()
        assertArrayEquals(bytes(5, 0, 0, 0), s.await(2, 0x3A))
        s.answer(2, 0xA5, packet(2, 0xA6, bytes(0x81)))
        assertEquals(0x81.toByte(), f.requestLanguage().blockingGet())
        s.answer(2, 0xA5, packet(2, 0xA6))
        fails<FcFormatException>(f.requestLanguage())
    }

    @Test
    fun exerciseGoal() {
        val (s, f) = session()
        f.setExerciseGoal(10000, 8000, 500).blockingAwait()
        assertArrayEquals(hex("00002710 00001F40 000001F4"), s.await(2, 0x06))
        f.setExerciseGoal(FcExerciseGoal(10000, 8000, 500, time)).blockingAwait()
        assertArrayEquals(hex("00002710 00001F40 000001F4 $t4"), s.await(2, 0x9B))
        s.answer(2, 0x99, packet(2, 0x9A, hex("00000064 000000C8 0000012C $t4")))
        assertEquals(FcExerciseGoal(100, 200, 300, time), f.requestExerciseGoal().blockingGet())
        s.answer(2, 0x99, packet(2, 0x9A, hex("00000064 000000C8 0000012C")))
        fails<FcFormatException>(f.requestExerciseGoal())
    }

    @Test
    fun battery() {
        val (s, f) = session()
        s.answer(2, 0x1B, packet(2, 0x1C, bytes(1, 80, 78)))
        assertEquals(FcBatteryStatus(true, 80, 78), f.requestBattery().blockingGet())
        s.answer(2, 0x1B, packet(2, 0x1C, bytes(0, 80)))
        fails<FcFormatException>(f.requestBattery())
        assertEquals(2, s.sent(2, 0x1B).size)
    }

    @Test
    fun unbindResetShutdownReboot() {
        val (s, f) = session()
        s.answer(3, 0x15, packet(3, 0x16, bytes(0)))
        assertTrue(f.unbindUser().blockingGet())
        s.answer(3, 0x15, packet(3, 0x16, bytes(1)))
        assertEquals(false, f.unbindUser().blockingGet())
        f.deviceReset().blockingAwait()
        f.deviceShutdown().blockingAwait()
        f.deviceReboot().blockingAwait()
        for (key in listOf(0x40, 0x41, 0x42)) assertEquals(0, s.await(2, key)?.size ?: 0)
        assertEquals(2, s.sent(3, 0x15).size)
    }

    @Test
    fun qrCodes() {
        val (s, f) = session(301, 295)
        f.setQrCode(0x01, "abé").blockingAwait()
        assertArrayEquals(hex("01 0004 6162C3A9"), s.await(2, 0x85))
        fails<IllegalArgumentException>(f.setQrCode(0x01, "a".repeat(275)))
        f.setQrCode(0x80, "a".repeat(347)).blockingAwait()
        assertEquals(2, s.sent(2, 0x85).size)
        s.answer(2, 0xA0, packet(2, 0xA1, bytes(2, 0x01, 0x21)))
        assertEquals(listOf(0x01, 0x21, 0x80), f.requestSupportQrCodes().blockingGet())
        s.answer(2, 0xA0, packet(2, 0xA1, bytes(1, 0x21))) // a single code
        assertEquals(listOf(0x21, 0x80), f.requestSupportQrCodes().blockingGet())
        val (s2, f2) = session(297, 513)
        assertEquals(listOf(5, 6, 7, 8, 0x2C, 0x2D, 0x2E, 0x90, 0x91), f2.requestSupportQrCodes().blockingGet())
        assertEquals(0, s2.sent(2, 0xA0).size)
    }

    @Test
    fun weather() {
        val (s, f) = session(4, 276, 279)
        val today = FcWeatherToday(1, -5, 10, 3)
        val send = { f.setWeather("Paris", time, today, listOf(FcWeatherForecast(2, 0, 8))).blockingAwait() }
        send()
        assertArrayEquals(hex("$t4 05 5061726973 01FB0A03 01 020008"), s.await(2, 0x07))
        send()
        f.setWeatherException(2).blockingAwait()
        assertArrayEquals(bytes(2), s.await(2, 0x67))
        send()
        send()
        s.await(2, 0x07, 1)
        s.connector.disconnect()
        s.connect()
        send()
        s.await(2, 0x07, 2)
        Thread.sleep(200)
        assertEquals(3, s.sent(2, 0x07).size)
        val (_, f2) = session()
        fails<FcUnSupportFeatureException>(f2.setWeather("Paris", time, today, null))
        fails<FcUnSupportFeatureException>(f2.setWeatherException(1))
    }

    @Test
    fun alarms() {
        val (s, f) = session()
        s.answer(2, 0x03, packet(2, 0x04, hex("01 03 9F 60CAA500")))
        val a = f.requestAlarms().blockingGet().single()
        assertEquals(listOf(3, true, 0x1F, 2024, 3, 5, 10, 20), listOf(a.id, a.isEnabled, a.repeat, a.year, a.month, a.day, a.hour, a.minute))
        val b = FcAlarm(4).apply { isEnabled = false; year = 2024; month = 3; day = 6; hour = 7 }
        f.setAlarms(listOf(a, b)).blockingAwait()
        assertArrayEquals(hex("02 03 9F 60CAA500 04 00 60CC7000"), s.await(2, 0x02))
        s.answer(2, 0x03, packet(2, 0x04, hex("02 03 9F 60CAA500")))
        fails<FcFormatException>(f.requestAlarms())
    }

    @Test
    fun schedules() {
        val (s, f) = session(282)
        s.answer(2, 0x6B, packet(2, 0x6C, hex("01 01 80 60CAA500 02")))
        val a = f.requestSchedules().blockingGet().single()
        assertEquals(listOf(1, true, 0, 2, 10, 20), listOf(a.id, a.isEnabled, a.repeat, a.type, a.hour, a.minute))
        a.type = 3
        f.setSchedules(listOf(a)).blockingAwait()
        assertArrayEquals(hex("01 01 80 60CAA500 03"), s.await(2, 0x6A))
        assertEquals(5, FcSchedule(5).apply { adjust() }.id) // a valid id stays
        f.setAllowDeviceModifySchedule(true).blockingAwait()
        f.setAllowDeviceModifySchedule(false).blockingAwait()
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
        assertArrayEquals(hex("02 00 03 313233 03 416E6E 01 02 3435 03 426F62"), s.await(2, 0x54))
        s.answer(2, 0x55, packet(2, 0x56, hex("02 01 02 3435 03 426F62")), packet(2, 0x56, hex("02 00 03 313233 03 416E6E")))
        assertEquals(list, f.requestContacts().blockingGet())
        s.answer(2, 0x55, packet(2, 0x56, hex("01 00 09 3132")))
        fails<FcFormatException>(f.requestContacts())
    }

    @Test
    fun habits() {
        val (s, f) = session(296)
        val list = listOf(FcHabit(1, "Run", 7, 30, 0x7F, true), FcHabit(2, "Go", 22, 0, 1, false))
        f.setHabits(list).blockingAwait()
        assertArrayEquals(hex("02 01 FF 07 1E 03 52756E 02 01 16 00 02 476F"), s.await(2, 0xA2))
        s.answer(2, 0xA3, packet(2, 0xA4, hex("02 01 FF 07 1E 03 52756E")), packet(2, 0xA4, hex("02 02 01 16 00 02 476F")))
        assertEquals(list, f.requestHabits().blockingGet())
        s.answer(2, 0xA3, packet(2, 0xA4, hex("01 01 FF 07")))
        fails<FcFormatException>(f.requestHabits())
    }

    @Test
    fun uiAndDial() {
        val (s, f) = session(263, 290, 285)
        s.answer(2, 0x43, packet(2, 0x44, hex("0002 0005")))
        assertEquals(FcUiInfo(2, 5, 0), f.requestUiInfo().blockingGet())
        s.answer(2, 0x43, packet(2, 0x44, hex("0002")))
        fails<FcFormatException>(f.requestUiInfo())
        s.answer(2, 0x52, packet(2, 0x53, hex("03 0001 10 01 0002 00 00010000")))
        s.answer(2, 0x7D, packet(2, 0x7E, hex("03 01 0168 0168 00")))
        val space = FcDialSpace(0x10, 1, 2, null, 0, 0x10000)
        assertEquals(FcDialPushInfo(3, 1, FcShape(1, 360, 360, 180), listOf(space)), f.requestDialPushInfo().blockingGet())
        s.answer(2, 0x7D, packet(2, 0x7E, hex("03 01")))
        assertEquals(FcDialPushInfo(3, 1, null, listOf(space)), f.requestDialPushInfo().blockingGet())
        f.setDialComponent(1, bytes(2, 3)).blockingAwait()
        f.setDialComponent(0, null).blockingAwait()
        assertArrayEquals(bytes(0), s.await(2, 0x70, 1))
        assertArrayEquals(bytes(1, 2, 2, 3), s.sent(2, 0x70)[0])
    }
}
