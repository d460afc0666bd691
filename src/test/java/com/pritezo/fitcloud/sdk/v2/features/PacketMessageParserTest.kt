/*
 * Tests PacketMessageParser.handleMessage, which turns a (command, key) packet into a typed
 * message or null. Many keys map to a fixed type whatever the payload. Others read the payload: a
 * status byte chooses the type, a length-prefixed string becomes the data, six bytes become a
 * colon-separated hex address, and a peripheral id with its value becomes FcPeripheralRequest.
 * Sport packets carry a packed 4-byte time that is converted to epoch seconds. Unknown keys,
 * unknown status values and payloads shorter than needed all give null.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheral
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class PacketMessageParserTest {

    private val parser = PacketMessageParser()

    /**
     * Each Int is cut to a Byte, so values above 127, such as 0xC8, become the negative bytes a
     * watch would send.
     */
    private fun parse(cmd: Int, key: Int, vararg data: Int) =
        parser.handleMessage(FcProtocolPacket(cmd.toByte(), key.toByte(), ByteArray(data.size) { data[it].toByte() }))

    private fun type(cmd: Int, key: Int, vararg data: Int) = parse(cmd, key, *data)?.type

    @Test
    fun plainMessagesByCommandAndKey() {
        // Every entry is parsed with an empty payload, which shows these types come from command
        // and key alone.
        val table = mapOf(
            (2 to 0x3C) to 1, (2 to 0x7C) to 2, (2 to 0x51) to 41, (2 to 0x6D) to 42, (2 to 0x6E) to 43,
            (2 to 0x78) to 36, (2 to 0x87) to 61, (2 to 0x9C) to 71, (2 to 0xAA) to 81, (2 to 0xB1) to 82,
            (2 to 0xAC) to 10005, (4 to 0x20) to 11, (7 to 0x01) to 21, (7 to 0x04) to 22, (7 to 0x05) to 23,
        )
        table.forEach { (ck, expected) -> assertEquals("$ck", expected, type(ck.first, ck.second)) }
        // unknown command or key
        assertNull(parse(2, 0x01))
        assertNull(parse(9, 0x3C))
        assertNull(parse(4, 0x21))
    }

    @Test
    fun messagesReadFromThePayload() {
        assertEquals(51, type(2, 0x92, 1))
        assertEquals(52, type(2, 0x92, 2))
        // Status 3 is no known request. An empty payload has no status byte, so both give null.
        assertNull(parse(2, 0x92, 3))
        assertNull(parse(2, 0x92))
        // media keys: 0..2 share one message, 3..6 one each
        assertEquals(listOf(31, 31, 31, 32, 33, 34, 35, null), (0..7).map { type(7, 0x03, it) })

        // The first payload byte, 3, is the text length, and the next three bytes are the text.
        val sms = parse(2, 0x95, 3, 'a'.code, 'b'.code, 'c'.code)!!
        assertEquals(12, sms.type)
        assertEquals("abc", sms.data)
        assertNull(parse(2, 0x95, 5, 'a'.code)) // announced length past the payload
        assertNull(parse(2, 0x95, 0))

        // The six bytes are written as two-digit uppercase hex joined by colons. Five bytes give
        // null.
        val audio = parse(2, 0x84, 0x12, 0xAB, 0x00, 0xCD, 0x34, 0xEF)!!
        assertEquals(10001, audio.type)
        assertEquals("12:AB:00:CD:34:EF", audio.data)
        assertNull(parse(2, 0x84, 0x12, 0xAB, 0x00, 0xCD, 0x34)) // not a MAC

        // The first byte, 1, selects the blood glucose meter, and the second byte, 0x81, is passed
        // on unchanged.
        val peripheral = parse(7, 0x08, 1, 0x81)!!
        assertEquals(10002, peripheral.type)
        assertEquals(FcPeripheralRequest(FcPeripheral.BLOOD_GLUCOSE_METER, 0x81), peripheral.data)
        assertNull(parse(7, 0x08, 2, 1)) // another peripheral
        assertNull(parse(7, 0x08, 1))
    }

    @Test
    fun sportRealTimeMessages() {
        // 2026-03-04 05:06:07 as the watch's 4-byte time
        val t = (26 shl 26) or (3 shl 22) or (4 shl 17) or (5 shl 12) or (6 shl 6) or 7
        // In the packed time, seconds sit in bits 0 to 5, minutes in 6 to 11, hours in 12 to 16,
        // the day in 17 to 21, the month in 22 to 25 and the two-digit year from bit 26. The value
        // is split into four bytes, most significant first.
        val time = intArrayOf(t ushr 24, (t ushr 16) and 0xFF, (t ushr 8) and 0xFF, t and 0xFF)
        // GregorianCalendar months start at 0, so 2 here matches month 3 in the packed field. The
        // expected seconds use the default time zone.
        val seconds = (GregorianCalendar(2026, 2, 4, 5, 6, 7).timeInMillis / 1000).toInt()

        // Two leading bytes, the status 0x83, the time and four trailing bytes are all required.
        // Dropping the last byte gives null.
        val status = parse(5, 0x44, 0, 0, 0x83, *time, 0, 0, 0, 0)!!
        assertEquals(10003, status.type)
        assertEquals(FcSportRealTimeStatus(seconds, 0x83), status.data)
        assertNull(parse(5, 0x44, 0, 0, 0x83, *time, 0, 0, 0))

        // The 4-byte field after the time, 00 01 00 02, reads big-endian as 0x10002. After four
        // more bytes, the last byte 0xC8 gives 200. Without that last byte the result is null.
        val data = parse(5, 0x46, *time, 0, 1, 0, 2, 0, 0, 0, 0, 0xC8)!!
        assertEquals(10004, data.type)
        assertEquals(FcSportRealTimeData(seconds, 0x10002, 200), data.data)
        assertNull(parse(5, 0x46, *time, 0, 1, 0, 2, 0, 0, 0, 0))
    }
}
