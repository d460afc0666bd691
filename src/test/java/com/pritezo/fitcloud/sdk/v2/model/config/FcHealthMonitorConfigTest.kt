/*
 * Checks FcHealthMonitorConfig's builder and its copy behaviour. It also checks the length rules
 * for parsing and for protocol output, which depend on the device's feature bits.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FcHealthMonitorConfigTest {

    @Test
    fun builderRoundTripAndLengthRule() {
        val config = FcHealthMonitorConfig.Builder()
            .setEnabled(true).setStart(8 * 60).setEnd(1500).setInterval(90).create()
        // The leading 1 is the enabled flag. The start 480 is sent as 0x01E0, and the end 1500 is
        // clamped to 1439 = 0x059F, the last minute of the day.
        assertArrayEquals(byteArrayOf(1, 0x01, 0xE0.toByte(), 0x05, 0x9F.toByte(), 0, 90), config.bytes)
        val copy = config.toBuilder().setEnabled(false).create()
        assertEquals(listOf(false, 480, 1439, 90), listOf(copy.isEnabled, copy.start, copy.end, copy.interval))
        assertTrue(config.isEnabled) // the builder worked on a copy

        // The interval goes out only to devices with HEALTH_MONITOR_CONFIG_INTERVAL (setting bit 18).
        val withInterval = ByteArray(FcDeviceInfo.MIN_LENGTH).also { it[35] = 0x04 }
        assertEquals(7, config.getProtocolBytes(FcDeviceInfo(withInterval)).size)
        assertArrayEquals(byteArrayOf(1, 0x01, 0xE0.toByte(), 0x05, 0x9F.toByte()), config.getProtocolBytes(FcDeviceInfo(null)))
        // Legacy 5 bytes are widened; any other length makes the model simulated.
        assertEquals(480, FcHealthMonitorConfig(byteArrayOf(1, 0x01, 0xE0.toByte(), 0, 0)).start)
        assertTrue(FcHealthMonitorConfig(ByteArray(6)).isSimulated)
    }
}
