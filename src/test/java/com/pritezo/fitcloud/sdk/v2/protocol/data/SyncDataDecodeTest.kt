/*
 * Feeds FcSyncData hand-written sync streams of each record type and checks what its to* decoders
 * return. It covers how feature bits in the device info change item layouts and how records are
 * timed. Periodic types place items five minutes apart from the frame time, while measure types
 * carry their own time per item. Sleep, sport and GPS build segments or headers from their
 * samples. Incomplete trailing frames are dropped, not decoded.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.GregorianCalendar

/**
 * Streams written out by hand: frame head [T4 time, count u16, 2 reserved], items; T4 packs local
 * time as year-2000:6, month:4, day:5, hour:5, minute:6, second:6. Every stream starts with an
 * empty frame and is cut into 5-byte chunks (plus an empty one), so heads and items cross chunks.
 */
class SyncDataDecodeTest {

    /**
     * A frame with count 0 is put in front of every stream, and decoders must skip it.
     */
    private val empty = "60D56000 0000 0000"
    private val t0 = time(22, 0, 0) // 60D56000
    private val t1 = time(8, 30, 15) // 60D4878F
    private val min5 = 5 * 60 * 1000L

    private fun time(h: Int, m: Int, s: Int) = GregorianCalendar(2024, 2, 10, h, m, s).timeInMillis

    private fun sync(type: Int, hex: String, info: ByteArray? = null): FcSyncData {
        // The hex gets the empty frame in front, is turned into bytes, and is cut into 5-byte
        // chunks that follow one empty chunk.
        val bytes = (empty + hex).replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val chunks = bytes.toList().chunked(5).map { it.toByteArray() }
        return FcSyncData(type, listOf(ByteArray(0)) + chunks, FcDeviceInfo(info))
    }

    /** Device info with the given legacy (0-31) or setting (0x100+) feature bits. */
    private fun features(vararg f: Int) = ByteArray(38).also { b ->
        f.forEach { if (it < 0x100) b[9 - it / 8] = (b[9 - it / 8] + (1 shl it % 8)).toByte() else b[37 - (it - 0x100) / 8] = (1 shl (it - 0x100) % 8).toByte() }
    }

    @Test
    fun periodicTypesAreFiveMinutesApart() {
        // Each item is step, distance and calories as u16. The second item's 500 steps come with
        // 1000 and 200, which become 1.0 and 0.2 after dividing by 1000.
        val steps = sync(1, "60D56000 0002 0000  0064 0050 000A  01F4 03E8 00C8").toStep()!!
        assertEquals(listOf(100, 500), steps.map { it.step })
        assertEquals(listOf(t0, t0 + min5), steps.map { it.timestamp })
        assertEquals(1.0f, steps[1].distance, 1e-6f)
        assertEquals(0.2f, steps[1].calories, 1e-6f)
        // Setting feature 3 widens the three fields to 4 bytes: 100000 steps, 10000 / 1000 = 10
        // and 2000 / 1000 = 2.
        val extra = sync(1, "60D56000 0001 0000  000186A0 00002710 000007D0", features(0x103)).toStep()!!.single()
        assertEquals(listOf(100000f, 10f, 2f), listOf(extra.step.toFloat(), extra.distance, extra.calories))

        val hr = sync(3, "60D56000 0003 0000  48 00 4B").toHeartRate()!! // 0 is no measurement
        // The zero still takes its slot, so 75 lands two slots, ten minutes, after t0.
        assertEquals(listOf(72 to t0, 75 to t0 + 2 * min5), hr.map { it.heartRate to it.timestamp })
        assertEquals(98, sync(4, "60D56000 0001 0000 62").toOxygen()!!.single().oxygen)
        // The second pair is all zero and is skipped.
        val bp = sync(5, "60D56000 0002 0000  7850 0000").toBloodPressure()!!.single()
        assertEquals(listOf(120, 80), listOf(bp.sbp, bp.dbp))
        @Suppress("DEPRECATION")
        assertEquals(16, sync(6, "60D56000 0001 0000 10").toRespiratoryRate()!!.single().rate)
        assertEquals(45, sync(18, "60D56000 0001 0000 2D").toPressure()!!.single().pressure)
        // In each pair the first word is the body value (0x0E42 = 3650, giving 36.5) and the
        // second the wrist value (0x0D48 = 3400, giving 34.0). The pair with wrist 0 is skipped.
        val temp = sync(17, "60D56000 0002 0000  0E42 0D48  0E42 0000").toTemperature()!!.single()
        assertEquals(listOf(34.0f, 36.5f), listOf(temp.wrist, temp.body))
    }

    @Test
    fun measureTypesCarryTheirOwnTime() {
        val hr = sync(131, "60D56000 0001 0000  60D4878F 48").toHeartRateMeasure()!!.single()
        assertEquals(t1 to 72, hr.timestamp to hr.heartRate)
        assertEquals(97, sync(132, "60D56000 0001 0000  60D4878F 61").toOxygenMeasure()!!.single().oxygen)
        val bp = sync(133, "60D56000 0001 0000  60D4878F 78 50 48").toBloodPressureMeasure()!!.single()
        assertEquals(listOf(t1, 120L, 80L, 72L), listOf(bp.timestamp, bp.sbp.toLong(), bp.dbp.toLong(), bp.heartRate.toLong()))
        // Legacy feature 21 widens the pressures to two bytes, which allows 0x010E = 270.
        val pump = sync(133, "60D56000 0001 0000  60D4878F 010E 005A 48", features(21)).toBloodPressureMeasure()!!.single()
        assertEquals(listOf(270, 90, 72), listOf(pump.sbp, pump.dbp, pump.heartRate))
        @Suppress("DEPRECATION")
        assertEquals(18, sync(134, "60D56000 0001 0000  60D4878F 12").toRespiratoryRateMeasure()!!.single().rate)
        assertEquals(51, sync(146, "60D56000 0001 0000  60D4878F 33").toPressureMeasure()!!.single().pressure)
        // wrist 0 and a time after now (2040) are skipped
        val temp = sync(145, "60D56000 0003 0000  60D4878F 0E42 0D48  60D4878F 0E42 0000  A0420000 0E42 0D48")
            .toTemperatureMeasure()!!.single()
        assertEquals(listOf(t1.toFloat(), 34.0f, 36.5f), listOf(temp.timestamp.toFloat(), temp.wrist, temp.body))
    }

    private fun List<FcSleepItem>.spans() = map { Triple(it.status, it.startTime, it.endTime) }

    @Test
    fun sleepSamplesMergeIntoSegments() {
        // old protocol: one status a sample, each covering the 5 minutes before it; edge awake dropped
        val old = sync(2, "60D56000 0006 0000  03 02 02 01 01 03").toSleep()!!.single()
        assertEquals(t0, old.timestamp)
        assertEquals(listOf(Triple(2, t0, t0 + 2 * min5), Triple(1, t0 + 2 * min5, t0 + 4 * min5)), old.items.spans())
        // new protocol: T4 + status, each status from the previous sample's time
        val new = sync(2, "60D56000 0003 0000  60D57000 02  60D57780 01  60D57B40 03", features(0x10C)).toSleep()!!.single()
        val (h23, h2330, h2345) = listOf(time(23, 0, 0), time(23, 30, 0), time(23, 45, 0))
        assertEquals(listOf(Triple(1, h23, h2330), Triple(3, h2330, h2345)), new.items.spans())
        // a repeated last sample is skipped, and the open segment still ends the list
        val repeated = sync(2, "60D56000 0004 0000  60D57000 02  60D57780 01  60D57B40 03  60D57B40 03", features(0x10C))
        assertEquals(new.items.spans(), repeated.toSleep()!!.single().items.spans())
    }

    @Test
    fun sportAndGpsRecords() {
        // no header feature: items follow the head at once; bytes 4-5 steps, 6-7 and 8-9 /1000
        val plain = sync(16, "60D56000 0002 0000  0001 003C 0064 05DC 0BB8 0000  0001 0078 0032 01F4 03E8 0000")
            .toSport()!!.single()
        assertEquals(listOf(t0, 1L, 120L, 150L), listOf(plain.timestamp, plain.type.toLong(), plain.duration.toLong(), plain.steps.toLong()))
        assertEquals(listOf(2.0f, 4.0f, null), listOf(plain.distance, plain.calories, plain.sportId))
        // features 9 and 24: length byte, header [T4, sport type], 13-byte items ending in heart rate
        val full = sync(16, "60D56000 0001 0000  06 60D4878F 0007  0002 003C 0064 05DC 0BB8 0000 5A", features(9, 24))
            .toSport()!!.single()
        assertEquals(listOf(t1, "202403100830150007", 90), listOf(full.timestamp, full.sportId, full.items!!.single().heartRate))
        // GPS: always a header; a point with a zero coordinate is dropped
        val gps = sync(10, "60D56000 0002 0000  06 60D4878F 0007  000A 00AD40D1 002265F1 0014 07 01  000B 00AD40D1 00000000 0014 07 00")
            .toGps()!!.single()
        val p = gps.items.single()
        assertEquals(listOf(t1, "202403100830150007", 10, 113.54321, 22.54321, 20f, 7, true),
            listOf(gps.timestamp, gps.sportId, p.duration, Math.round(p.lng * 1e5) / 1e5, Math.round(p.lat * 1e5) / 1e5, p.altitude, p.satellites, p.isRestart))
    }

    @Test
    fun ecgGameAndTodayTotal() {
        // All three words are unsigned samples, from 0x0100 = 256 up to 65535. The sampling rate
        // of 100 does not come from the stream.
        val ecg = sync(7, "60D56000 0003 0000  0100 0200 FFFF").toEcg()!!.single()
        assertEquals(listOf(t0, 100L, 256L, 512L, 65535L), listOf(ecg.timestamp, ecg.samplingRate.toLong()) + ecg.items.map { it.toLong() })
        // T4, a type byte, a u16 duration of 60, a u32 score of 1234 and a level byte.
        val game = sync(19, "60D56000 0001 0000  60D4878F 02 003C 000004D2 05").toGame()!!.single()
        assertEquals(listOf(t1, 2L, 60L, 1234L, 5L), listOf(game.timestamp, game.type, game.duration, game.score, game.level).map { it.toLong() })
        val counters = "00002710 00001F40 000186A0 0000005A 000000B4 0000001E 0048 0078 0050".replace(" ", "")
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Type 255 takes the counters chunk first and an 8-byte big-endian millisecond time
        // second, here 0x0000018E243C6600. The counters are six 4-byte values followed by three
        // 2-byte values.
        val total = FcSyncData(255, listOf(counters, byteArrayOf(0, 0, 1, -114, 36, 60, 102, 0)), FcDeviceInfo(null)).toTodayTotal()!!
        assertEquals(listOf(0x18E243C6600L, 10000L, 8000L, 100000L, 90L, 180L, 30L, 72L, 120L, 80L),
            listOf(total.timestamp, total.step, total.distance, total.calories, total.deepSleep, total.lightSleep,
                total.soberSleep, total.heartRate, total.sbp, total.dbp).map { it.toLong() })
    }

    @Test
    fun truncatedRecordAtTheEndIsDropped() {
        // a whole frame, then a frame of 3 with only 2 items
        val hr = sync(3, "60D56000 0001 0000 48  60D56000 0003 0000 49 4A").toHeartRate()!!
        assertEquals(listOf(72), hr.map { it.heartRate })
        val sport = sync(16, "60D56000 0001 0000  0001 003C 0064 05DC 0BB8 0000  60D56000 0002 0000  0001 003C 0064 05DC 0BB8 0000")
        assertEquals(1, sport.toSport()!!.size)
        // The head is cut after the count, which gives an empty list. With no chunks at all, the
        // decoder returns null instead.
        assertEquals(0, sync(4, "60D56000 0001 00").toOxygen()!!.size)
        assertNull(FcSyncData(3, emptyList(), FcDeviceInfo(null)).toHeartRate())
    }
}
