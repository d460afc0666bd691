/*
 * Holds the user's sex, age, height and weight, replacing out-of-range values with defaults, and
 * builds the packet that sends them; no reply is expected.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser

/**
 * Update user info
 */
class UserInfoOperation : FcAbsResponseOperation<Unit>() {

    @Volatile
    private var sex: Boolean = true

    @Volatile
    private var age: Int = 0

    @Volatile
    private var height: Float = 0f

    @Volatile
    private var weight: Float = 0f

    /**
     * Age outside 1..200 becomes 20, and height or weight outside (0, 500] becomes 170 or 50.
     * Returns false when the adjusted values equal the stored ones, such as age 0 when 20 is
     * stored. The initial age of 0 never matches, so the first call returns true.
     */
    fun updateUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Boolean {
        @Suppress("NAME_SHADOWING")
        var age = age
        if (age <= 0 || age > 200) {
            age = 20
        }
        @Suppress("NAME_SHADOWING")
        var height = height
        if (height <= 0 || height > 500) {
            height = 170f
        }
        @Suppress("NAME_SHADOWING")
        var weight = weight
        if (weight <= 0 || weight > 500) {
            weight = 50f
        }
        if (this.sex == sex && this.age == age && this.height == height && this.weight == weight) {
            return false
        }
        this.sex = sex
        this.age = age
        this.height = height
        this.weight = weight
        return true
    }

    override fun getSend(): FcProtocolPacket
        = AssistInfoPacketParser.setUserInfo(sex, age, height, weight)

    override fun getReceive(): FcProtocolPacket?
        = null

}
