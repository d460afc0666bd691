/*
 * Builds a raw device-info array by hand and checks how FcDeviceInfo maps feature numbers to bits.
 * Legacy bits count from byte 9 downward and setting bits from byte 37 downward. Extended bits
 * count upward from byte 39, for as many bytes as byte 38 announces. Some setting features are
 * inverted, and a null array gives a simulated device.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo.Feature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FcDeviceInfoTest {

    @Test
    fun featureRangesAndInvertedBits() {
        val b = ByteArray(41)
        b[9] = 0x20                  // legacy bit 5: ECG
        b[8] = 0x02                  // legacy bit 9: DYNAMIC_HEART_RATE
        b[37] = 0x01                 // setting bit 0: SETTING_PAGE_CONFIG (inverted)
        b[36] = 0x40                 // setting bit 14: MOCK_ECG
        // Bit 46 lies in byte 37 − 46/8 = 32, at position 46 % 8 = 6, hence 0x40.
        b[32] = 0x40                 // setting bit 46: POWER_SAVE_MODE
        b[38] = 1                    // one extended byte
        b[39] = 0x10                 // extended bit 4: GSENSOR_DATA
        b[40] = 0x01                 // extended bit 8, beyond the announced count
        val info = FcDeviceInfo(b)
        assertTrue(info.isSupportFeature(Feature.ECG))
        assertTrue(info.isSupportFeature(Feature.DYNAMIC_HEART_RATE))
        assertFalse(info.isSupportFeature(Feature.HEART_RATE))
        assertTrue(info.isSupportFeature(Feature.MOCK_ECG))
        assertTrue(info.isSupportFeature(Feature.POWER_SAVE_MODE))
        assertTrue(info.isSupportFeature(Feature.GSENSOR_DATA))
        // Byte 40 holds extended bit 8, but byte 38 announces only one extended byte, so that bit
        // is ignored.
        assertFalse(info.isSupportFeature(FcDeviceInfo.EXTENDED_BASE + 8))
        // Inverted: a set bit means unsupported, a clear one supported.
        assertFalse(info.isSupportFeature(Feature.SETTING_PAGE_CONFIG))
        assertTrue(info.isSupportFeature(Feature.DIAL_CUSTOM))
        assertTrue(info.isUnSupportFeature(Feature.HEART_RATE))
        assertFalse(isUnSupportFeature(info, Feature.ECG))
        // A simulated device refuses nothing; the inverted features read as supported.
        val simulated = FcDeviceInfo(null)
        assertFalse(simulated.isUnSupportFeature(Feature.HEART_RATE))
        assertTrue(simulated.isSupportFeature(Feature.SETTING_DIAL_COMPONENT))
    }
}
