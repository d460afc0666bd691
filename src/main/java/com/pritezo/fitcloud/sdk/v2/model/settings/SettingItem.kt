/*
 * Gives settings items a mutable integer id, plus a helper that picks the lowest id in a range
 * that no listed item uses.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

interface SettingItem {

    var id: Int

    companion object {
        /**
         * 依据当前列表，在 min ~ max 范围内寻找一个可用的ID
         *
         * @param min 范围最小值
         * @param max 范围最大值
         * @return 可用ID，列表为空则返回0，找不到则返回-1
         */
        fun findUnusedId(list: List<SettingItem>?, min: Int, max: Int): Int {
            // A null or empty list yields 0 even when 0 lies outside min..max.
            if (list.isNullOrEmpty()) return 0
            // For example, ids 1 and 2 with range 1..5 return 3.
            for (i in min..max) {
                var used = false
                for (e in list) {
                    if (i == e.id) {
                        used = true
                        break
                    }
                }
                if (!used) {
                    return i
                }
            }
            return -1
        }
    }
}
