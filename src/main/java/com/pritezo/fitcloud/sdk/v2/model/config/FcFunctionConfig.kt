/*
 * Holds a two-byte block of on/off function settings addressed by Flag indexes 0 to 7. Reads go
 * through isFlagEnabled and writes through Builder.setFlagEnabled, and both hand the index to
 * inherited BytesModel helpers. create() wraps the builder's current bytes in a new
 * FcFunctionConfig, so flags should be set before calling it.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import androidx.annotation.IntDef
import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import com.pritezo.fitcloud.sdk.v2.utils.annotation.IndeterminateApi

class FcFunctionConfig(initBytes: ByteArray?) : BytesModel(LENGTH, initBytes) {

    fun isFlagEnabled(@Flag flag: Int): Boolean {
        return isFlagEnabledInternal(flag)
    }

    class Builder(initBytes: ByteArray? = null) : BytesModel.BytesModelBuilder(LENGTH, initBytes) {

        fun create(): FcFunctionConfig {
            return FcFunctionConfig(bytes)
        }

        fun setFlagEnabled(@Flag flag: Int, enabled: Boolean): Builder {
            setFlagEnabledInternal(flag, enabled)
            return this
        }
    }

    @IntDef(
        value = [
            Flag.WEAR_WAY,
            Flag.ENHANCED_MEASUREMENT,
            Flag.TIME_FORMAT,
            Flag.LENGTH_UNIT,
            Flag.TEMPERATURE_UNIT,
            Flag.WEATHER_DISPLAY,
            Flag.DISCONNECT_REMINDER,
            Flag.EXERCISE_GOAL_DISPLAY]
    )
    @Retention(AnnotationRetention.BINARY)
    annotation class Flag {
        companion object {
            const val WEAR_WAY = 0
            const val ENHANCED_MEASUREMENT = 1
            const val TIME_FORMAT = 2
            const val LENGTH_UNIT = 3
            const val TEMPERATURE_UNIT = 4
            const val WEATHER_DISPLAY = 5
            @IndeterminateApi
            const val DISCONNECT_REMINDER = 6
            @IndeterminateApi
            const val EXERCISE_GOAL_DISPLAY = 7
        }
    }

    companion object {
        const val LENGTH = 2
    }
}
