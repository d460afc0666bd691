/*
 * Turns SDK values into FcProtocolPacket requests and reads replies back through a few private
 * byte helpers. Times go through toDateTimeBytes and parseTimestamp, lists through encodeList and
 * parseList with a leading one-byte count, and contacts and habits through PacketGroupEncoder
 * subclasses that return several packets. Parse methods check the key data length before indexing
 * and throw FcFormatException when it is too short, except parseHabits, which returns null for
 * missing data, and parseGameData, which checks nothing. Device features from FcDeviceInfo choose
 * several layouts, so the same bytes read differently on different devices.
 */
package com.pritezo.fitcloud.sdk.v2.protocol

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.production.FcAssistInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.protocol.group.PacketGroupEncoder
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Builds the request packets and reads the replies whose layout is not fixed by the callers.
 * Multi-byte integers are big-endian.
 *
 * Time on the wire (T4) is 4 bytes, one big-endian 32-bit word of local calendar fields:
 * year - 2000 (bits 31..26, so 2000..2063), month 1..12 (25..22), day (21..17), hour (16..12),
 * minute (11..6), second (5..0). It keeps whole seconds.
 */
object AssistInfoPacketParser {

    /**
     * Alarm record: id, flag byte and T4.
     */
    private const val ALARM_SIZE = 6

    // ---- time codec ----

    fun toDateTimeBytes(year: Int, month: Int, dayOfMonth: Int, hour: Int, minute: Int, second: Int): ByteArray {
        // Each field is masked to its width before shifting, so an out-of-range value loses its
        // high bits instead of spilling into the next field; a year offset of 64 encodes as 0. A
        // year offset of 5 gives 0x14000000; hour 10, minute 30, second 45 give 0xA7AD in the low
        // bits.
        val value = ((year - 2000) and 0x3F shl 26) or (month and 0xF shl 22) or (dayOfMonth and 0x1F shl 17) or
            (hour and 0x1F shl 12) or (minute and 0x3F shl 6) or (second and 0x3F)
        // Written high byte first.
        return int4(value)
    }

    /**
     * Local time of [timeMillis] as T4.
     */
    @JvmStatic
    fun timeToBytes(timeMillis: Long): ByteArray {
        // A new GregorianCalendar uses the default time zone, so the fields are local time;
        // milliseconds are dropped.
        val calendar = GregorianCalendar()
        calendar.timeInMillis = timeMillis
        return toDateTimeBytes(
            calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], calendar[Calendar.SECOND]
        )
    }

    /**
     * Gives the same bytes as timeToBytes.
     */
    fun encodeTimestampSecondLevel(timeMillis: Long): ByteArray = timeToBytes(timeMillis)

    /**
     * Reads T4 at [offset] into milliseconds (always whole seconds). The calendar is cleared
     * first, so one instance may be reused; its time zone is the one the fields are taken in.
     */
    @JvmStatic
    fun parseTimestamp(bytes: ByteArray, offset: Int, calendar: Calendar): Long {
        // Read as a signed Int, but every shift below uses ushr, so year bits 31..26 still give
        // 0..63.
        val value = BytesUtil.bytes2Int(bytes, offset, 4, true)
        calendar.clear()
        // The month is stored 1-based and Calendar wants 0-based, hence - 1.
        calendar.set(
            2000 + (value ushr 26), (value ushr 22 and 0xF) - 1, value ushr 17 and 0x1F,
            value ushr 12 and 0x1F, value ushr 6 and 0x3F, value and 0x3F
        )
        return calendar.timeInMillis
    }

    /**
     * Alias of parseTimestamp, as is parseTimeMillis.
     */
    fun decodeTimestamp(bytes: ByteArray, offset: Int, calendar: Calendar): Long = parseTimestamp(bytes, offset, calendar)

    fun parseTimeMillis(bytes: ByteArray, offset: Int, calendar: Calendar): Long = parseTimestamp(bytes, offset, calendar)

    // ---- connection: auth, SDK functions, user info, time ----

    /**
     * Bind (3,0x11) or login (3,0x13), carrying the user id in UTF-8. The replies are (3,0x12)
     * and (3,0x14), [result], 0 for success.
     */
    fun requestAuth(bindOrLogin: Boolean = false, userId: String = ""): FcProtocolPacket {
        // An empty userId sends no payload bytes; the text is encoded as UTF-8.
        return FcProtocolPacket(0x03, if (bindOrLogin) 0x11 else 0x13, userId.toByteArray())
    }

    /**
     * Carries only the command pair of the expected reply, with no data.
     */
    fun receiveAuth(bindOrLogin: Boolean): FcProtocolPacket {
        return FcProtocolPacket(0x03, if (bindOrLogin) 0x12 else 0x14)
    }

    /**
     * Missing or empty key data throws FcFormatException; byte 0 is read unsigned.
     */
    fun getAuthResult(packet: FcProtocolPacket): Int {
        val data = packet.keyData
        if (data == null || data.isEmpty()) throw FcFormatException(packet)
        return data[0].toInt() and 0xFF
    }

    /**
     * (1,0x05) [1]: the phone side speaks this SDK's protocol, version 1.
     */
    fun setSdkFunction(): FcProtocolPacket {
        return FcProtocolPacket(0x01, 0x05, byteArrayOf(0x01))
    }

    /**
     * (2,0x05) [sex (1 male), age, height x10 (2), weight x10 (2)], height in cm, weight in kg.
     */
    fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): FcProtocolPacket {
        // Example: height 175.5 becomes 1755, bytes 0x06 0xDB; weight 60.25 rounds 602.5 up to
        // 603, bytes 0x02 0x5B. age keeps only its low byte.
        val data = byteArrayOf(if (sex) 1 else 0, age.toByte()) +
            int2(Math.round(height * 10)) + int2(Math.round(weight * 10))
        return FcProtocolPacket(0x02, 0x05, data)
    }

    fun setTime(timeMillis: Long): FcProtocolPacket {
        // Sets the device clock from the phone's local time of timeMillis.
        return FcProtocolPacket(0x02, 0x01, timeToBytes(timeMillis))
    }

    // ---- real-time streams ----

    /**
     * (5,0x23) [health type bits, 1 start / 0 stop, minutes].
     */
    fun setHealthRealTimeData(healthType: Int, minute: Int, start: Boolean): FcProtocolPacket {
        // healthType and minute are cut to one byte each, so 300 minutes would go out as 44.
        return FcProtocolPacket(0x05, 0x23, byteArrayOf(healthType.toByte(), if (start) 1 else 0, minute.toByte()))
    }

    /**
     * (5,0x45) [T4 of sportTimeId (seconds), sport type (2), action, duration seconds (4)],
     * action 0 stop, 1 start, 2 pause, 3 resume.
     */
    fun getSportRealTimeStatusPacket(sportTimeId: Int, sportType: Int, action: Int, durationSecond: Int): FcProtocolPacket {
        // sportTimeId is a seconds value, turned into milliseconds so it travels as local T4; 11
        // bytes in all.
        val data = encodeTimestampSecondLevel(sportTimeId * 1000L) + int2(sportType) +
            byteArrayOf(action.toByte()) + int4(durationSecond)
        return FcProtocolPacket(0x05, 0x45, data)
    }

    /**
     * (5,0x43): the (5,0x24) stream's layout: [0..3] T4, [4..5] reserved, then heart rate,
     * oxygen, diastolic, systolic and respiratory rate; with feature TEMPERATURE a temperature block
     * [result, wrist x100 (2), body x100 (2)]; with feature PRESSURE one pressure byte.
     */
    fun parseHealthData(packet: FcProtocolPacket, deviceInfo: FcDeviceInfo): FcHealthDataResult {
        // The required length grows with the features: 11 bytes base, 16 with TEMPERATURE, 12 with
        // PRESSURE, 17 with both. Bytes 0..5 are not read here, and byte 11, the temperature
        // result, is skipped.
        val data = packet.keyData
        val temperature = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TEMPERATURE)
        val pressure = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRESSURE)
        // The pressure byte is always last, so it is taken at size - 1: index 16 with temperature,
        // 11 without.
        val size = 11 + (if (temperature) 5 else 0) + (if (pressure) 1 else 0)
        if (data == null || data.size < size) throw FcFormatException(packet)
        // Temperatures are signed 16-bit hundredths: 0x0E2E is 3630, which gives 36.3.
        return FcHealthDataResult(
            u8(data, 6), u8(data, 7), u8(data, 8), u8(data, 9), u8(data, 10),
            if (temperature) BytesUtil.bytes2Short(data, 12, 2, true) / 100f else 0f,
            if (temperature) BytesUtil.bytes2Short(data, 14, 2, true) / 100f else 0f,
            if (pressure) u8(data, size - 1) else 0
        )
    }

    // ---- alarms and schedules: [count, items...], read (2,0x03)->(2,0x04) / (2,0x6B)->(2,0x6C) ----

    /**
     * (2,0x02) [count, count x (id, enabled<<7 | repeat, T4 of the date and time)].
     */
    fun encodeAlarms(alarms: List<FcAlarm>?): FcProtocolPacket {
        // A null list sends only a zero count.
        return FcProtocolPacket(0x02, 0x02, encodeList(alarms) { encodeAlarm(it) })
    }

    fun parseAlarms(packet: FcProtocolPacket): List<FcAlarm> {
        // Each item is decoded into a fresh FcAlarm(0), whose id is then overwritten from the
        // data.
        return parseList(packet, ALARM_SIZE) { data, pos -> decodeAlarm(FcAlarm(0), data, pos) }
    }

    /**
     * (2,0x6A) as alarms, each item followed by the schedule type byte.
     */
    fun encodeSchedules(schedules: List<FcSchedule>?): FcProtocolPacket {
        // Items are 7 bytes: the alarm's 6 plus the type.
        return FcProtocolPacket(0x02, 0x6A, encodeList(schedules) { encodeAlarm(it) + byteArrayOf(it.type.toByte()) })
    }

    fun parseSchedules(packet: FcProtocolPacket): List<FcSchedule> {
        // Item size 7, with the type byte at offset 6 of each item.
        return parseList(packet, ALARM_SIZE + 1) { data, pos ->
            decodeAlarm(FcSchedule(0), data, pos).also { it.type = u8(data, pos + ALARM_SIZE) }
        }
    }

    private fun encodeAlarm(alarm: FcAlarm): ByteArray {
        // Example: enabled with repeat 0x1F gives 0x9F; repeat bits above bit 6 are dropped.
        val flags = (if (alarm.isEnabled) 0x80 else 0) or (alarm.repeat and 0x7F)
        // Seconds are always 0; id keeps only its low byte.
        return byteArrayOf(alarm.id.toByte(), flags.toByte()) +
            toDateTimeBytes(alarm.year, alarm.month, alarm.day, alarm.hour, alarm.minute, 0)
    }

    private fun <T : FcAlarm> decodeAlarm(alarm: T, data: ByteArray, pos: Int): T {
        // A new calendar per item, in the default zone, matching how encodeAlarm took local
        // fields.
        val calendar = GregorianCalendar()
        // The millisecond result is not used; the fields are read back from the calendar it set.
        parseTimestamp(data, pos + 2, calendar)
        alarm.id = u8(data, pos)
        alarm.isEnabled = data[pos + 1].toInt() and 0x80 != 0
        alarm.repeat = data[pos + 1].toInt() and 0x7F
        alarm.year = calendar[Calendar.YEAR]
        alarm.month = calendar[Calendar.MONTH] + 1
        alarm.day = calendar[Calendar.DAY_OF_MONTH]
        alarm.hour = calendar[Calendar.HOUR_OF_DAY]
        alarm.minute = calendar[Calendar.MINUTE]
        return alarm
    }

    private fun <T> encodeList(items: List<T>?, encode: (T) -> ByteArray): ByteArray {
        val list = items ?: emptyList()
        // Starts from the count byte and appends each encoded item in order; the count holds
        // list.size as one byte.
        return list.fold(byteArrayOf(list.size.toByte())) { acc, item -> acc + encode(item) }
    }

    private fun <T> parseList(packet: FcProtocolPacket, itemSize: Int, decode: (ByteArray, Int) -> T): List<T> {
        val data = packet.keyData
        // Example: a count of 2 alarms needs at least 1 + 2 x 6 = 13 bytes; trailing bytes beyond
        // that are ignored.
        if (data == null || data.isEmpty() || data.size < 1 + u8(data, 0) * itemSize) {
            throw FcFormatException(packet)
        }
        return (0 until u8(data, 0)).map { decode(data, 1 + it * itemSize) }
    }

    // ---- contacts and habits: packet groups, every packet [total count, entries...] ----

    /**
     * (2,0x54) groups of [total, (id, number length, number, name length, name)...], ids in list
     * order from 0; read back by ContactsOperation from (2,0x56).
     */
    fun encodeContacts(contacts: List<FcContacts>?): List<FcProtocolPacket> {
        return object : PacketGroupEncoder<FcContacts>(contacts) {
            init {
                // 255 is the most that a one-byte id or total can hold.
                maxItemCount = 255
            }

            /**
             * index is the position in the list, so ids run 0, 1, 2 in list order whatever the
             * contact.
             */
            override fun encodeItem(index: Int, item: FcContacts): ByteArray {
                val number = utf8(item.number, 32)
                val name = utf8(item.name, 64)
                // The number comes before the name, each with a one-byte length; a 3-digit number
                // takes 4 bytes with its length.
                return byteArrayOf(index.toByte(), number.size.toByte()) + number + byteArrayOf(name.size.toByte()) + name
            }

            override fun wrapPacket(bytes: ByteArray): FcProtocolPacket = FcProtocolPacket(0x02, 0x54, bytes)
        }.buildPackets()
    }

    /**
     * (2,0xA2) groups of [total, (id, enabled<<7 | repeat, hour, minute, name length, name)...],
     * the layout parseHabits reads from (2,0xA4).
     */
    fun encodeHabits(habits: List<FcHabit>?): List<FcProtocolPacket> {
        return object : PacketGroupEncoder<FcHabit>(habits) {
            init {
                maxItemCount = 255
            }

            /**
             * Unlike contacts, the id is the habit's own id, not its index.
             */
            override fun encodeItem(index: Int, item: FcHabit): ByteArray {
                val name = utf8(item.name, 64)
                // Same flag byte as alarms: enabled in bit 7, repeat in bits 0..6.
                val flags = (if (item.isEnabled) 0x80 else 0) or (item.repeat and 0x7F)
                return byteArrayOf(
                    item.id.toByte(), flags.toByte(), item.hour.toByte(), item.minute.toByte(), name.size.toByte()
                ) + name
            }

            /**
             * 0xA2 is above 127, so as a literal it does not convert to Byte by itself and needs
             * toByte; 0x02 fits and needs nothing.
             */
            override fun wrapPacket(bytes: ByteArray): FcProtocolPacket = FcProtocolPacket(0x02, 0xA2.toByte(), bytes)
        }.buildPackets()
    }

    /**
     * The entries of one (2,0xA4) packet; byte 0, the total over all packets, is the caller's.
     */
    fun parseHabits(packet: FcProtocolPacket): List<FcHabit>? {
        // Missing key data returns null instead of throwing.
        val data = packet.keyData ?: return null
        val list = ArrayList<FcHabit>()
        var pos = 1
        while (pos < data.size) {
            // Each entry needs its 5-byte header and then name-length more bytes, or the packet is
            // rejected.
            if (pos + 5 > data.size || pos + 5 + u8(data, pos + 4) > data.size) throw FcFormatException(packet)
            val nameSize = u8(data, pos + 4)
            // Kotlin's String(bytes, offset, length) decodes UTF-8.
            list.add(
                FcHabit(
                    u8(data, pos), String(data, pos + 5, nameSize), u8(data, pos + 2), u8(data, pos + 3),
                    data[pos + 1].toInt() and 0x7F, data[pos + 1].toInt() and 0x80 != 0
                )
            )
            // Example: a header at pos 1 with a 3-byte name puts the next entry at 9.
            pos += 5 + nameSize
        }
        return list
    }

    // ---- goal, weather, dial, assist info, games ----

    /**
     * (2,0x9B) [step (4), distance (4), calorie (4), T4 of timestamp]; (2,0x9A) has the same
     * layout.
     */
    fun encodeExerciseGoal(goal: FcExerciseGoal): FcProtocolPacket {
        // 4 + 4 + 4 + 4 = 16 bytes, the length parseExerciseGoal checks.
        val data = int4(goal.step) + int4(goal.distance) + int4(goal.calorie) + timeToBytes(goal.timestamp)
        return FcProtocolPacket(0x02, 0x9B.toByte(), data)
    }

    fun parseExerciseGoal(packet: FcProtocolPacket): FcExerciseGoal {
        val data = packet.keyData
        // Anything shorter than 16 bytes throws.
        if (data == null || data.size < 16) throw FcFormatException(packet)
        // The timestamp is read in the default time zone through a fresh calendar.
        return FcExerciseGoal(
            BytesUtil.bytes2Int(data, 0, 4, true), BytesUtil.bytes2Int(data, 4, 4, true),
            BytesUtil.bytes2Int(data, 8, 4, true), parseTimestamp(data, 12, GregorianCalendar())
        )
    }

    /**
     * (2,0x07) [T4 of update time, city length, city (<= 64 bytes), today (code, low, high,
     * current)], then with forecasts supported [count <= 7, count x (code, low, high)].
     * Degrees are signed bytes. Equal input gives equal bytes.
     */
    fun encodeWeather(
        city: String,
        updateTimestamp: Long,
        today: FcWeatherToday,
        forecasts: List<FcWeatherForecast>?,
        forecastSupported: Boolean
    ): FcProtocolPacket {
        val name = utf8(city, 64)
        // Temperatures go out as their low byte, so -5 becomes 0xFB and is read as signed; values
        // outside -128..127 wrap.
        var data = timeToBytes(updateTimestamp) + byteArrayOf(name.size.toByte()) + name + byteArrayOf(
            today.weatherCode.toByte(), today.lowTemperature.toByte(),
            today.highTemperature.toByte(), today.currentTemperature.toByte()
        )
        // Without forecast support, no count byte is added.
        if (forecastSupported) {
            // At most 7 days are sent; null sends a zero count.
            data += encodeList(forecasts?.take(7)) {
                byteArrayOf(it.weatherCode.toByte(), it.lowTemperature.toByte(), it.highTemperature.toByte())
            }
        }
        return FcProtocolPacket(0x02, 0x07, data)
    }

    /**
     * (2,0x53) [lcd, tool version (2)], then with feature DIAL_MULTIPLE a space count, and
     * per space (one without DIAL_MULTIPLE) [dial type, dial number, bin version (2), bin flag, size (4)].
     */
    fun parseDialPushInfo(packet: FcProtocolPacket, shape: FcShape?, deviceInfo: FcDeviceInfo): FcDialPushInfo {
        val data = packet.keyData
        val multiple = deviceInfo.isSupportFeature(FcDeviceInfo.Feature.DIAL_MULTIPLE)
        // With DIAL_MULTIPLE, byte 3 is the space count, so spaces start at 4; otherwise one space
        // starts at 3.
        val head = if (multiple) 4 else 3
        // The count is read only when byte 3 exists, else it is 1, so a short packet still reaches
        // the length check below.
        val count = if (data != null && data.size >= head && multiple) u8(data, 3) else 1
        // Example: 2 spaces need 4 + 2 x 9 = 22 bytes; one space without DIAL_MULTIPLE needs 12.
        if (data == null || data.size < head + count * 9) throw FcFormatException(packet)
        val spaces = (0 until count).map {
            val pos = head + it * 9
            // The dial type and bin flag stay raw bytes; the fourth argument is always null here.
            FcDialSpace(
                data[pos], u8(data, pos + 1), BytesUtil.bytes2Int(data, pos + 2, 2, true), null,
                data[pos + 4], BytesUtil.bytes2Int(data, pos + 5, 4, true)
            )
        }
        // lcd is byte 0 and the tool version is bytes 1..2, big-endian; shape passes through
        // unchanged.
        return FcDialPushInfo(u8(data, 0), BytesUtil.bytes2Int(data, 1, 2, true), shape, spaces)
    }

    /**
     * (2,0x61) [battery mV (2), heart-rate sensor id, G-sensor id].
     */
    fun parseAssistInfo(packet: FcProtocolPacket): FcAssistInfo {
        val data = packet.keyData
        if (data == null || data.size < 4) throw FcFormatException(packet)
        // Example: 0x0F 0xA0 is 4000 mV.
        return FcAssistInfo(BytesUtil.bytes2Int(data, 0, 2, true), u8(data, 2), u8(data, 3))
    }

    /**
     * One 12-byte game record at [offset]: [T4, type, duration seconds (2), score (4), level].
     */
    fun parseGameData(bytes: ByteArray, offset: Int, calendar: GregorianCalendar): FcGameData {
        // No length check: the caller must keep offset + 12 within bytes. parseTimestamp clears
        // the shared calendar, so one instance serves a whole list of records.
        return FcGameData(
            parseTimestamp(bytes, offset, calendar), u8(bytes, offset + 4),
            BytesUtil.bytes2Int(bytes, offset + 5, 2, true), BytesUtil.bytes2Int(bytes, offset + 7, 4, true),
            u8(bytes, offset + 11)
        )
    }

    // ---- bytes ----

    private fun u8(data: ByteArray, pos: Int): Int = data[pos].toInt() and 0xFF

    /**
     * Keeps the low 16 bits, high byte first: 70000 becomes 0x11 0x70.
     */
    private fun int2(value: Int): ByteArray = byteArrayOf((value shr 8).toByte(), value.toByte())

    /**
     * Four bytes, big-endian, used for T4 and 32-bit counts.
     */
    private fun int4(value: Int): ByteArray =
        byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    /**
     * UTF-8 bytes cut to at most [max], never inside a character.
     */
    private fun utf8(text: String, max: Int): ByteArray {
        // Kotlin's toByteArray encodes UTF-8.
        val bytes = text.toByteArray()
        if (bytes.size <= max) return bytes
        var end = max
        // bytes[end] is the first byte cut off; while it is a continuation byte (10xxxxxx), the
        // character began earlier, so end moves back to that character's lead byte. Example with
        // max 64: 63 ASCII bytes then a 3-byte character at 63..65 gives end 63.
        while (end > 0 && bytes[end].toInt() and 0xC0 == 0x80) end--
        return bytes.copyOf(end)
    }
}
