/*
 * Adds an inverse feature check on FcDeviceInfo for Kotlin and Java callers.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

/**
 * True only for a known device (not simulated) that lacks [feature]; before the first config read
 * nothing is refused.
 */
fun FcDeviceInfo.isUnSupportFeature(@FcDeviceInfo.Feature feature: Int): Boolean {
    return !isSimulated && !isSupportFeature(feature)
}

/**
 * Both functions compile to a static isUnSupportFeature(FcDeviceInfo, int) in the same file class;
 * the JvmName keeps their JVM signatures apart.
 */
@JvmName("isUnSupportFeatureOf")
fun isUnSupportFeature(deviceInfo: FcDeviceInfo, @FcDeviceInfo.Feature feature: Int): Boolean {
    return deviceInfo.isUnSupportFeature(feature)
}
