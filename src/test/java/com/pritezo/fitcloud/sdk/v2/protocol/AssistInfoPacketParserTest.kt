/*
 * Round-trips AssistInfoPacketParser's encoders and parsers against hand-written wire bytes. The
 * cases cover the 4-byte time codec, alarms, schedules, contacts split over packets, habits,
 * weather, the auth result and the exercise goal. Parsers are fed FcProtocolPacket objects built
 * straight from those bytes, and truncated payloads must raise FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.protocol

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.GregorianCalendar

class AssistInfoPacketParserTest {

    private val p = AssistInfoPacketParser

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /**
     * Takes a one-based month and shifts it for GregorianCalendar, whose months start at 0.
     */
    private fun millis(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int) = GregorianCalendar(y, mo - 1, d, h, mi, s).timeInMillis

    /**
     * Passes only when block throws FcFormatException; any other exception propagates and fails
     * the test.
     */
    private fun assertFormatError(block: () -> Unit) {
        try {
            block()
            fail("no FcFormatException")
        } catch (e: FcFormatException) {
        }
    }

    @Test
    fun timeCodecRoundTripsToTheSecondAcrossNewYearAndMidnight() {
        val lastSecond = bytes(0x67, 0x3F, 0x7E, 0xFB) // 2025-12-31 23:59:59
        val midnight = bytes(0x68, 0x42, 0x00, 0x00) // 2026-01-01 00:00:00
        // The extra 750 ms are dropped, so the bytes are the same as for the whole second.
        assertArrayEquals(lastSecond, p.timeToBytes(millis(2025, 12, 31, 23, 59, 59) + 750))
        assertArrayEquals(midnight, p.encodeTimestampSecondLevel(millis(2026, 1, 1, 0, 0, 0)))
        assertArrayEquals(midnight, p.toDateTimeBytes(year = 2026, month = 1, dayOfMonth = 1, hour = 0, minute = 0, second = 0))
        assertArrayEquals(midnight, p.setTime(millis(2026, 1, 1, 0, 0, 0)).keyData)

        // The reused calendar starts at 999 ms, so the parsers must clear the milliseconds to
        // return a whole-second time.
        val shared = GregorianCalendar().apply { set(GregorianCalendar.MILLISECOND, 999) }
        val first = p.parseTimestamp(lastSecond, 0, shared)
        assertEquals(millis(2025, 12, 31, 23, 59, 59), first)
        // decodeTimestamp reads from offset 1, skipping the leading 9.
        assertEquals(millis(2026, 1, 1, 0, 0, 0), p.decodeTimestamp(bytes(9) + midnight, 1, shared))
        assertEquals(first, p.parseTimeMillis(lastSecond, 0, shared))
        val sportTimeId = (millis(2026, 3, 1, 12, 0, 7) / 1000).toInt()
        assertEquals(sportTimeId.toLong(), p.decodeTimestamp(p.encodeTimestampSecondLevel(sportTimeId * 1000L), 0, shared) / 1000)
    }

    @Test
    fun alarmsAndSchedulesEncodeAndParseBack() {
        val a1 = FcAlarm(1).apply { year = 2026; month = 1; day = 1; hour = 7; minute = 30; repeat = 0x11 }
        val a2 = FcAlarm(2).apply { isEnabled = false; year = 2026; month = 2; day = 14; hour = 6; minute = 5 }
        // Count 2, then for each alarm the id, a flag byte and the 4-byte time. 0x91 is the
        // enabled bit 0x80 with repeat 0x11, and the disabled alarm with no repeat has 0x00.
        val wire = bytes(2, 1, 0x91, 0x68, 0x42, 0x77, 0x80, 2, 0x00, 0x68, 0x9C, 0x61, 0x40)
        val packet = p.encodeAlarms(listOf(a1, a2))
        assertEquals(2 to 2, packet.cmdId to packet.keyId)
        assertArrayEquals(wire, packet.keyData)
        val back = p.parseAlarms(FcProtocolPacket(2, 4, wire))
        assertEquals(listOf(1, 2), back.map { it.id })
        assertEquals(listOf(true, false), back.map { it.isEnabled })
        assertEquals(listOf(0x11, 0), back.map { it.repeat })
        assertEquals(listOf(2026, 2, 14, 6, 5), back[1].let { listOf(it.year, it.month, it.day, it.hour, it.minute) })

        // A null list is encoded as a lone count of 0.
        assertArrayEquals(bytes(0), p.encodeAlarms(null).keyData)
        assertTrue(p.parseAlarms(FcProtocolPacket(2, 4, bytes(0))).isEmpty())
        // The count says 1, but the time is cut after two bytes.
        assertFormatError { p.parseAlarms(FcProtocolPacket(2, 4, bytes(1, 1, 0x91, 0x68))) }

        val s = FcSchedule(3).apply { year = 2026; month = 1; day = 1; hour = 7; minute = 30; type = 2 }
        val scheduleWire = bytes(1, 3, 0x80, 0x68, 0x42, 0x77, 0x80, 2)
        assertArrayEquals(scheduleWire, p.encodeSchedules(listOf(s)).keyData)
        val sBack = p.parseSchedules(FcProtocolPacket(2, 0x6C, scheduleWire)).single()
        assertEquals(listOf(3, 2, 7, 30), listOf(sBack.id, sBack.type, sBack.hour, sBack.minute))
    }

    @Test
    fun contactsSplitIntoPacketsThatEachStartWithTheTotal() {
        val longNumber = "9".repeat(40)
        val contacts = listOf(FcContacts("Ann", "123"), FcContacts("€".repeat(30), longNumber)) +
            (2..4).map { FcContacts("N".repeat(70), longNumber) }
        // Each entry is the id, number length, number, name length, name.
        val short = bytes(0, 3) + "123".toByteArray() + bytes(3) + "Ann".toByteArray()
        fun long(id: Int, name: ByteArray) = bytes(id, 32) + "9".repeat(32).toByteArray() + bytes(name.size) + name
        val n64 = "N".repeat(64).toByteArray()
        val packets = p.encodeContacts(contacts)
        assertEquals(2, packets.size)
        // Every packet starts with the total 5, and the ids are list positions. Numbers are cut to
        // 32 bytes and names to 64. The 30 euro signs take 90 bytes in UTF-8, so they are cut to
        // 21 whole characters, 63 bytes, rather than split a character at 64.
        assertArrayEquals(bytes(5) + short + long(1, "€".repeat(21).toByteArray()) + long(2, n64) + long(3, n64), packets[0].keyData)
        assertArrayEquals(bytes(5) + long(4, n64), packets[1].keyData)
        assertEquals(2 to 0x54, packets[1].cmdId to packets[1].keyId)
        assertArrayEquals(bytes(0), p.encodeContacts(emptyList()).single().keyData)
    }

    @Test
    fun habitsEncodeAndParseBackAcrossPackets() {
        val run = FcHabit(1, "Run", 6, 30, 0x7F, true)
        // Count, id, then 0xFF (the enabled bit 0x80 with repeat 0x7F), hour 6, minute 30, the
        // name length 3 and the name.
        val wire = bytes(1, 1, 0xFF, 6, 30, 3) + "Run".toByteArray()
        val packet = p.encodeHabits(listOf(run)).single()
        // keyId is compared as the signed byte 0xA2.
        assertEquals(2 to 0xA2.toByte().toInt(), packet.cmdId to packet.keyId)
        assertArrayEquals(wire, packet.keyData)
        assertEquals(listOf(run), p.parseHabits(FcProtocolPacket(2, 0xA4.toByte(), wire)))

        val many = (0..5).map { FcHabit(it, "H".repeat(64), 8, it, 0, false) }
        val packets = p.encodeHabits(many)
        assertEquals(2, packets.size)
        // The second packet repeats the total 6 and holds only the last habit, id 5.
        assertArrayEquals(bytes(6, 5, 0, 8, 5, 64) + "H".repeat(64).toByteArray(), packets[1].keyData)
        assertEquals(many, packets.flatMap { p.parseHabits(it)!! })
        assertArrayEquals(bytes(0), p.encodeHabits(null).single().keyData)
        assertTrue(p.parseHabits(FcProtocolPacket(2, 0xA4.toByte(), bytes(0)))!!.isEmpty())
        // The name length says 3, but only one byte follows.
        assertFormatError { p.parseHabits(FcProtocolPacket(2, 0xA4.toByte(), bytes(1, 1, 0x80, 6, 30, 3, 0x52))) }
    }

    @Test
    fun weatherPacketIsTheSameForTheSameInput() {
        fun encode() = p.encodeWeather(
            "Oslo", millis(2026, 1, 1, 0, 0, 0), FcWeatherToday(1, -5, 3, -2), listOf(FcWeatherForecast(2, -7, 0)), true
        )
        // The time, city length 4 and name come first. Today's values follow, with −5 as 0xFB and
        // −2 as 0xFE. Then come 1 and the forecast's 2, −7 as 0xF9, and 0.
        val wire = bytes(0x68, 0x42, 0, 0, 4) + "Oslo".toByteArray() + bytes(1, 0xFB, 3, 0xFE, 1, 2, 0xF9, 0)
        assertArrayEquals(wire, encode().keyData)
        assertArrayEquals(encode().keyData, encode().keyData)
    }

    @Test
    fun authResultAndExerciseGoalParseAndRejectShortPayloads() {
        assertEquals(0, p.getAuthResult(FcProtocolPacket(3, 0x12, bytes(0))))
        assertEquals(5, p.getAuthResult(FcProtocolPacket(3, 0x14, bytes(5))))
        assertFormatError { p.getAuthResult(FcProtocolPacket(3, 0x12)) }

        // Three big-endian 4-byte goals, 10000 = 0x2710, 8000 = 0x1F40 and 500 = 0x01F4, then the
        // 4-byte time. A payload one byte short fails.
        val wire = bytes(0, 0, 0x27, 0x10, 0, 0, 0x1F, 0x40, 0, 0, 0x01, 0xF4, 0x68, 0x42, 0, 0)
        val goal = FcExerciseGoal(10000, 8000, 500, millis(2026, 1, 1, 0, 0, 0))
        assertEquals(goal, p.parseExerciseGoal(FcProtocolPacket(2, 0x9A.toByte(), wire)))
        assertArrayEquals(wire, p.encodeExerciseGoal(goal).keyData)
        assertFormatError { p.parseExerciseGoal(FcProtocolPacket(2, 0x9A.toByte(), wire.copyOf(15))) }
    }
}
