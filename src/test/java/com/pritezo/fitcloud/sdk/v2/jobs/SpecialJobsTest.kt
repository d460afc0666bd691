/*
 * Drives the special-feature jobs of a connected session against the shadowed watch and checks the
 * exact payload each command puts on the wire, keyed by command and key id. Each test calls a job,
 * blocks on it, then reads what went out with await or sent. Replies the watch must give are
 * registered with answer before the job that needs them runs. Jobs gated on a feature first fail
 * with FcUnSupportFeatureException, then succeed once report has made the watch announce that
 * feature.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.deviceInfo
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheral
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class SpecialJobsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own connected session and
     * its sent-packet counts start from zero.
     */
    private val s = SdkSession().connect()
    private val special = s.connector.specialFeature()

    /** 2024-01-02 03:04:05 local time; the watch's 4-byte time of it is 60 44 31 05. */
    private val time = GregorianCalendar(2024, 0, 2, 3, 4, 5).timeInMillis

    /** The watch reports a changed config that supports [features]. */
    private fun report(vararg features: Int) {
        // The reply to the config query is set up before the change is pushed, so the re-read that
        // the push starts finds it. until then waits for the refreshed device info to hold every
        // requested feature, because the refresh finishes after push returns.
        s.answer(2, 0x20, packet(2, 0x21, bytes(0x11, 44) + deviceInfo(*features)))
        s.push(packet(2, 0x51))
        until { features.all { s.connector.configFeature().deviceInfo.isSupportFeature(it) } }
    }

    @Test
    fun notificationDismissAndDelete() {
        special.dismissNotification().blockingAwait()
        special.deleteNotification(false, 258).blockingAwait()
        special.deleteNotification(true, 0).blockingAwait()
        // Dismiss sends a single 0x8C packet. The two deletes each send a 0x8B packet whose first
        // byte is the flag, and 258 goes out as 2, its low byte.
        assertEquals(1, s.sent(2, 0x8C).size)
        assertArrayEquals(bytes(0, 2), s.await(2, 0x8B))
        assertArrayEquals(bytes(1, 0), s.await(2, 0x8B, 1))
    }

    @Test
    fun customAdvertising() {
        special.setCustomAdvertising(bytes(1, 2, 3, 4, 5, 0xFF)).blockingAwait()
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 0xFF), s.await(2, 0x5D))
        // The wrong length is rejected at the call itself, before any Completable is subscribed,
        // so assertThrows sees it directly.
        assertThrows(IllegalArgumentException::class.java) { special.setCustomAdvertising(bytes(1, 2, 3)) }
    }

    @Test
    fun bloodGlucosePeripheral() {
        val requests = special.observerPeripheralRequest().test()
        // Another peripheral is not answered; the meter's start request is.
        s.push(packet(7, 0x08, bytes(2, 1)), packet(7, 0x08, bytes(1, 1)))
        until { requests.values().isNotEmpty() }
        requests.assertValuesOnly(FcPeripheralRequest(FcPeripheral.BLOOD_GLUCOSE_METER, FcPeripheralRequest.RequestType.START))

        special.setPeripheralResponse(FcPeripheralResponse(FcPeripheral.BLOOD_GLUCOSE_METER, 4)).blockingAwait()
        assertArrayEquals(bytes(4), s.await(7, 0x09))
        // The value in tenths, high byte first.
        special.setPeripheralData(FcPeripheralData.bloodGlucoseMeter(7.5f)).blockingAwait()
        // 7.5 × 10 = 75 fills the last two bytes as 00 4B.
        assertArrayEquals(bytes(1, 2, 0, 75), s.await(7, 0x0A))
    }

    @Test
    fun ggUserCardAndQrData() {
        s.answer(8, 0x01, packet(8, 0x02, bytes(0xFE)))
        // The 0xFE reply is read unsigned, as 254. The payload holds the name and org-name lengths
        // (2, 3) followed by the two strings. A JSON object without the org name fails the Single
        // with JSONException instead of throwing.
        assertEquals(254, special.setGgUserInfo("""{"name":"Al","eorgName":"Org"}""").blockingGet())
        assertArrayEquals(bytes(2, 3) + "AlOrg".toByteArray(), s.await(8, 0x01))
        special.setGgUserInfo("""{"name":"Al"}""").test().assertError(JSONException::class.java)

        // Title cut at 70 bytes, message at 175; a URL of 200 bytes goes as 190 + 10.
        val url = "u".repeat(200)
        val json = """{"title":"${"t".repeat(80)}","msg":"${"m".repeat(180)}",
            "cusQrds":[{"tagUrl":"$url","tagTitle":"Q"},{"tagUrl":"","tagTitle":""}]}"""
        s.answer(8, 0x03, packet(8, 0x04, bytes(0)))
        s.answer(8, 0x06, packet(8, 0x07, bytes(3)))
        // The job waits for the card step's reply on 0x04 before sending entries, and it returns
        // the last reply, 3 from 0x07.
        assertEquals(3, special.setGgUserData(json).blockingGet())
        assertArrayEquals(bytes(70, 175, 1) + "t".repeat(70).toByteArray() + "m".repeat(175).toByteArray(), s.await(8, 0x03))
        // The first code entry carries the full URL length 200, then its first 190 bytes; the
        // remaining 10 follow on 0x06 with their own length byte.
        assertArrayEquals(bytes(1, 0, 200, 190, 'Q'.code) + url.take(190).toByteArray(), s.await(8, 0x05))
        assertArrayEquals(bytes(10) + url.take(10).toByteArray(), s.await(8, 0x06))

        // An error code from the card step ends the job: no entries are sent.
        s.answer(8, 0x03, packet(8, 0x04, bytes(5)))
        assertEquals(5, special.setGgUserData(json).blockingGet())
        // Two card packets, one for each run, but still only the entry packet from the first run.
        assertEquals(listOf(2, 1), listOf(s.sent(8, 0x03).size, s.sent(8, 0x05).size))
    }

    @Test
    fun vibration() {
        special.setVibration(true, 2).blockingAwait()
        // true is sent as 1, ahead of the level.
        assertArrayEquals(bytes(1, 2), s.await(2, 0x8A))
    }

    @Test
    fun cricketMatchesResultsAndOrders() {
        // Before the watch reports feature 514, the job fails through its Completable.
        special.setCricketMatchesOrders(listOf(5L, 9L)).test().assertError(FcUnSupportFeatureException::class.java)
        report(514)

        // At most two matches are sent.
        val upcoming = (1..3).map { FcCricketUpcomingMatch(it.toLong(), "AB", time, 1, 2) }
        special.setCricketUpcomingMatches(upcoming).blockingAwait()
        val item = "4142 0102 60443105"
        // Three matches go in but the count byte is 02. Each entry is an 8-byte big-endian id, the
        // name length, the name bytes 41 42, the team ids 1 and 2, and the 4-byte time.
        assertArrayEquals(hex("02 0000000000000001 02 $item 0000000000000002 02 $item"), s.await(2, 0xB2))

        val live = FcCricketLiveMatch(7, "L", time, 3, 4).apply {
            setTeam1Data(300, 2, 10, 3)
            setInningsData(1, 7.46f, 8f)
            setBatsman1Data("A", 50, 40)
        }
        special.setCricketLiveMatches(listOf(live)).blockingAwait()
        // The team-1 figures 300, 2, 10, 3 appear as 012C 02 0A 03, and batsman A's 50 and 40 as
        // 0032 and 0028. The innings values 7.46 and 8 end the payload as 004A and 0050, which are
        // 74 and 80 in tenths.
        assertArrayEquals(
            hex("01 0000000000000007 01 4C 0304 60443105 012C020A03 0000000000 01 01 41 0032 0028 00 0000 0000 00 0000 000000 004A 0050"),
            s.await(2, 0xB3)
        )

        val result = FcCricketMatchResult(9, "", time, 1, 2).apply { setTeam2Data(120, 10, 20, 0) }
        special.setCricketMatchesResults(listOf(result)).blockingAwait()
        // An empty name is sent as a zero length with no bytes. Team 2's 120, 10 and 20 appear as
        // 0078 0A 14.
        assertArrayEquals(hex("01 0000000000000009 00 0102 60443105 0000000000 00780A1400"), s.await(2, 0xB4))

        special.setCricketMatchesOrders(listOf(5L, 9L)).blockingAwait()
        // Each id is followed by its one-based position in the list.
        assertArrayEquals(hex("0000000000000005 01 0000000000000009 02"), s.await(2, 0xB8))
    }

    @Test
    fun photovoltaicStations() {
        val station = FcPhotovoltaicStation(true, true, false, 12.34f, 100.5f, 7, time, "M", "S")
        special.setPhotovoltaicStations(listOf(station)).test().assertError(FcUnSupportFeatureException::class.java)
        report(512)

        // Seven stations: six are sent, 64 bytes each with the index in the flag byte.
        special.setPhotovoltaicStations(List(7) { station }).blockingAwait()
        // 0x21 packs master name length 1 into the top 3 bits (0x20) and station length 1 into the
        // low 5. The names are padded to 12 and 36 bytes, so with the 15 bytes before them each
        // item is 64 bytes.
        val names = hex("21 4D") + ByteArray(11) + hex("53") + ByteArray(35)
        // Index 2 gives a flag of 2 shl 3 or 7 = 0x17. 12.34 and 100.5 are sent in tenths, as 007B
        // and 000003ED.
        val items = (0 until 6).map { bytes(it shl 3 or 7) + hex("007B 000003ED 00000007 60443105") + names }
        assertArrayEquals(bytes(6) + items.reduce(ByteArray::plus), s.await(2, 0xAB))
        assertEquals(1, s.sent(2, 0xAB).size)

        // The size byte holds 3 bits of master name length and 5 of station name length.
        special.setPhotovoltaicStations(listOf(station.copy(masterName = "m".repeat(12), stationName = "s".repeat(40)))).blockingAwait()
        // 12 and 40 exceed the 3-bit and 5-bit maxima, so the names are cut to 7 and 31 characters
        // and the size byte is 7 shl 5 or 31 = 0xFF.
        val long = hex("FF") + "m".repeat(7).toByteArray() + ByteArray(5) + "s".repeat(31).toByteArray() + ByteArray(5)
        assertArrayEquals(bytes(1, 7) + hex("007B 000003ED 00000007 60443105") + long, s.await(2, 0xAB, 1))
    }
}
