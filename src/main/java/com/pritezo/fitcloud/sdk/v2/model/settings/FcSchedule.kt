/*
 * Extends FcAlarm with a schedule type and limits schedule ids to 0..9. Parcel reading and writing
 * let the superclass handle its fields first and then add type, so both sides must keep the same
 * order.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class FcSchedule : FcAlarm, Parcelable {

    companion object {
        const val SCHEDULE_ID_MIN = 0
        const val SCHEDULE_ID_MAX = 9

        @JvmField
        val CREATOR = object : Parcelable.Creator<FcSchedule> {
            override fun createFromParcel(parcel: Parcel): FcSchedule {
                return FcSchedule(parcel)
            }

            override fun newArray(size: Int): Array<FcSchedule?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Passes the list and the 0..9 bounds to SettingItem.findUnusedId and returns whatever it
         * returns.
         */
        fun findNewScheduleId(list: List<FcSchedule>?): Int {
            return SettingItem.findUnusedId(list, SCHEDULE_ID_MIN, SCHEDULE_ID_MAX)
        }
    }

    @FcScheduleType
    var type: Int = 0

    constructor(id: Int) : super(id)

    /**
     * Reads type after the superclass fields because writeToParcel writes it last.
     */
    constructor(parcel: Parcel) : super(parcel) {
        type = parcel.readInt()
    }

    override fun adjust() {
        super.adjust()
        // An id outside SCHEDULE_ID_MIN..SCHEDULE_ID_MAX becomes SCHEDULE_ID_MIN; a valid id stays.
        if (id !in SCHEDULE_ID_MIN..SCHEDULE_ID_MAX) id = SCHEDULE_ID_MIN
    }

    override fun clone(): FcSchedule {
        return super.clone() as FcSchedule
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(type)
    }
}
