/*
 * Holds one alarm's fields, moves them through a Parcel in a fixed order, and rolls a past one-off
 * alarm forward with adjust. AssistInfoPacketParser reads and writes these fields on the wire, and
 * FcSchedule extends the class.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

/**
 * An alarm as the watch keeps it: a date and time (month 1..12, as in setTime), the weekdays it
 * repeats on ([FcRepeatFlag] bits; 0 rings once, on the date) and an on/off switch.
 */
open class FcAlarm : SettingItem, Parcelable, Cloneable {

    /**
     * Overrides SettingItem's id; the wire keeps only its low byte.
     */
    override var id: Int = 0
    /**
     * Defaults: enabled, year 2000, month 1, day 1, 00:00, no repeat.
     */
    var isEnabled = true
    var year = 2000
    var month = 1
    var day = 1
    var hour = 0
    var minute = 0
    var repeat = 0

    constructor(id: Int) {
        this.id = id
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) {
        id = parcel.readInt()
        isEnabled = parcel.readInt() != 0
        year = parcel.readInt()
        month = parcel.readInt()
        day = parcel.readInt()
        hour = parcel.readInt()
        minute = parcel.readInt()
        repeat = parcel.readInt()
    }

    /**
     * Brings hour and minute into range and moves a one-off alarm whose time has passed to the
     * next time its hour and minute come round.
     */
    open fun adjust() {
        // Clamped first so both the date check and the stored values use a valid time; 25 becomes
        // 23.
        hour = hour.coerceIn(0, 23)
        minute = minute.coerceIn(0, 59)
        // Repeating alarms keep their date untouched.
        if (repeat != 0) return
        val now = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        // clear drops the seconds and milliseconds that getInstance filled in, so the alarm is
        // compared at a whole minute.
        calendar.clear()
        calendar.set(year, month - 1, day, hour, minute)
        // A one-off alarm still in the future keeps its date.
        if (calendar.after(now)) return
        // Example: now is 14:00 and the alarm is at 08:00 on an earlier day. It is set to 08:00
        // today, which is not after now, so it moves to tomorrow; an alarm at 20:00 would stay
        // today.
        calendar.timeInMillis = now.timeInMillis
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Strictly after: an alarm at the current minute is already behind now's seconds, so it
        // also moves to tomorrow.
        if (!calendar.after(now)) calendar.add(Calendar.DAY_OF_MONTH, 1)
        year = calendar[Calendar.YEAR]
        // Calendar months are 0-based; the stored month is 1-based.
        month = calendar[Calendar.MONTH] + 1
        day = calendar[Calendar.DAY_OF_MONTH]
    }

    /**
     * Object.clone copies the primitive fields, so the copy changes independently; on a subclass
     * it keeps the subclass type.
     */
    public override fun clone(): FcAlarm {
        return super.clone() as FcAlarm
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(if (isEnabled) 1 else 0)
        parcel.writeInt(year)
        parcel.writeInt(month)
        parcel.writeInt(day)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
        parcel.writeInt(repeat)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FcAlarm> {
            override fun createFromParcel(parcel: Parcel): FcAlarm = FcAlarm(parcel)

            override fun newArray(size: Int): Array<FcAlarm?> = arrayOfNulls(size)
        }
    }
}
