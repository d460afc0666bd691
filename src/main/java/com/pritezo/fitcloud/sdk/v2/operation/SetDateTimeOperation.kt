/*
 * Sets the device clock to a given date and time with one 0x02/0x01 packet. Before sending, it
 * adds the whole seconds that passed between building the operation and building the packet. It
 * runs at high priority and defines no reply packet.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.operation.FcPriority
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import timber.log.Timber

class SetDateTimeOperation(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int
) :
    FcAbsResponseOperation<Unit>() {

    /**
     * This is the reference point for the compensation. It is captured at construction, so any
     * queueing delay before getSend is counted.
     */
    private val createdAtMillis = System.currentTimeMillis()
    private val dateFormat= SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    override fun getSend(): FcProtocolPacket {
        // Integer division truncates. A wait of 3.7 s adds 3 seconds, and any wait under one
        // second sends the fields unchanged.
        val diffTimeSeconds = ((System.currentTimeMillis() - createdAtMillis) / 1000).toInt()
        //Compensate for operation wait time.
        val content = if (diffTimeSeconds > 0) {
            val compensateCalendar = Calendar.getInstance()
            compensateCalendar[Calendar.YEAR] = year
            compensateCalendar[Calendar.MONTH] = month - 1
            compensateCalendar[Calendar.DAY_OF_MONTH] = day
            compensateCalendar[Calendar.HOUR_OF_DAY] = hour
            compensateCalendar[Calendar.MINUTE] = minute
            compensateCalendar[Calendar.SECOND] = second

            Timber.tag("SetTime").i("src:%s", dateFormat.format(compensateCalendar.time))

            // Calendar is lenient by default, so an overflowing SECOND rolls into the larger
            // fields when read. For example, 23:59:58 on Dec 31 plus 5 s becomes 00:00:03 on Jan 1
            // of the next year.
            compensateCalendar[Calendar.SECOND] =
                compensateCalendar[Calendar.SECOND] + diffTimeSeconds

            Timber.tag("SetTime").i("dst:%s", dateFormat.format(compensateCalendar.time))

            // Calendar.MONTH is 0-based and the month passed on is 1-based, in both branches.
            AssistInfoPacketParser.toDateTimeBytes(
                year = compensateCalendar[Calendar.YEAR],
                month = compensateCalendar[Calendar.MONTH] + 1,
                dayOfMonth = compensateCalendar[Calendar.DAY_OF_MONTH],
                hour = compensateCalendar[Calendar.HOUR_OF_DAY],
                minute = compensateCalendar[Calendar.MINUTE],
                second = compensateCalendar[Calendar.SECOND]
            )
        } else {
            // No Calendar is involved in this branch, so the caller's 1-based month is passed
            // through as is.
            AssistInfoPacketParser.toDateTimeBytes(
                year = year,
                month = month,
                dayOfMonth = day,
                hour = hour,
                minute = minute,
                second = second
            )
        }

        return FcProtocolPacket(
            0x02,
            0x01,
            content
        )
    }

    override fun getReceive(): FcProtocolPacket? {
        return null
    }

    override fun definedPriority(): FcPriority {
        return FcPriority.HIGH
    }
}
