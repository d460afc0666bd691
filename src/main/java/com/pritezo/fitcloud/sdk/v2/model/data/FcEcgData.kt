package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * ECG measurement data
 */
class FcEcgData(
    timestamp: Long,
    /**
     * Sampling rate
     */
    val samplingRate: Int,
    /**
     * ECG data point list
     */
    val items: List<Int>
) : FcTimestampData(timestamp) {
    /**
     * Default for samplingRate; this class never applies it by itself.
     */
    companion object {
        const val DEFAULT_SAMPLING_RATE = 100
    }
}
