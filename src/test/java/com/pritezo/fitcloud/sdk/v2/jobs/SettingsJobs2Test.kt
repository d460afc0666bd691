package com.pritezo.fitcloud.sdk.v2.jobs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class SettingsJobs2Test {

    private inline fun <reified T : Throwable> fails(block: () -> Unit) =
        runCatching(block).exceptionOrNull().let { assertTrue("$it", it is T || it?.cause is T) }

    /** The watch reports [features] (the last one new) and tells the phone its config changed. */
    private fun SdkSession.changeFeatures(vararg features: Int) {
        answer(2, 0x20, packet(2, 0x21, byteArrayOf(0x11, 44) + SdkSession.deviceInfo(*features)))
        push(packet(2, 0x51))
        SdkSession.until { connector.configFeature().deviceInfo.isSupportFeature(features.last()) }
    }

    @Test
    fun latestHealthData() {
        val s = SdkSession(265, 10, 13).connect()
        val settings = s.connector.settingsFeature()
        s.answer(5, 0x42, packet(5, 0x43, hex("000000000000 48 62 50 78 10 00 0DF2 0E6A 28")))
        assertEquals(FcHealthDataResult(72, 98, 80, 120, 16, 35.7f, 36.9f, 40), settings.requestLatestHealthData().blockingGet())
        assertEquals(0, s.await(5, 0x42)?.size ?: 0)
        s.answer(5, 0x42, packet(5, 0x43, hex("000000000000 48 62 50 78 10")))
        fails<FcFormatException> { settings.requestLatestHealthData().blockingGet() }
    }

    @Test
    fun games() {
        val s = SdkSession(14, 287).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0x72, packet(2, 0x73, bytes(2, 1, 5)))
        assertArrayEquals(intArrayOf(1, 5), settings.requestSupportGameTypes().blockingGet())
        s.answer(2, 0x76, packet(2, 0x77, hex("02 01 000102 03 05 0A0B0C 01")))
        assertEquals(
            listOf(FcGameSpace(1, 0x102, 0xC0.toByte(), 96), FcGameSpace(5, 0x0A0B0C, 0xC1.toByte(), 32)),
            settings.requestGamePushInfo().blockingGet()
        )
        // No feature 293: all records come and are filtered by type
        s.answer(2, 0x74, packet(2, 0x75, hex("02 614C7209 05 003C 00000190 03 614C7209 01 0010 00000001 01")))
        val record = settings.requestHighestGameRecords(5).blockingGet().single()
        assertEquals(listOf(5, 60, 400, 3), listOf(record.type, record.duration, record.score, record.level))
        assertEquals(GregorianCalendar(2024, 4, 6, 7, 8, 9).timeInMillis, record.timestamp)
        // Feature 293: the watch is asked for one type and sends bare 12-byte records
        s.changeFeatures(14, 287, 293)
        s.answer(2, 0x90, packet(2, 0x91, hex("614C7209 05 003C 00000190 03 614C7209 05 0010 00000001 01 FFFF")))
        assertEquals(listOf(400, 1), settings.requestHighestGameRecords(5).blockingGet().map { it.score })
        assertArrayEquals(bytes(5), s.await(2, 0x90))
        settings.setGameRankingTrends(listOf(FcGameRankingTrend(0x0105, 2, FcGameRankingTrend.Trend.UP))).blockingAwait()
        assertArrayEquals(hex("01 0105 02 02"), s.await(2, 0x8F))
        s.answer(2, 0x8D, packet(2, 0x8E, bytes(0)))
        assertTrue(settings.setLockGame(true, bytes(1, 2, 3, 4, 5, 6), 0x0168, 0x04B0).blockingGet())
        assertArrayEquals(hex("01 010203040506 0168 04B0"), s.await(2, 0x8D))
        fails<IllegalArgumentException> { settings.setLockGame(true, bytes(1, 2, 3), 0, 0) }
    }

    @Test
    fun sportUiInfo() {
        val s = SdkSession(19).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0x80, packet(2, 0x81, hex("0002 0001 0102")))
        assertArrayEquals(intArrayOf(1, 0x102), settings.requestSupportSportUiTypes().blockingGet())
        s.answer(2, 0x82, packet(2, 0x83, hex("03 0001 01 0002 00 0003 01")))
        assertEquals(
            listOf(FcSportSpace(1, true, 0xD0.toByte()), FcSportSpace(2, false, 0xD1.toByte()), FcSportSpace(3, true, 0xD1.toByte())),
            settings.requestSportPushInfo().blockingGet()
        )
        assertEquals(listOf(0, 0), listOf(s.await(2, 0x80)?.size ?: 0, s.await(2, 0x82)?.size ?: 0))
        s.answer(2, 0x82, packet(2, 0x83, hex("02 0001 01")))
        fails<FcFormatException> { settings.requestSportPushInfo().blockingGet() }
    }

    @Test
    fun screenLock() {
        val s = SdkSession(280).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0x68, packet(2, 0x69, bytes(0)))
        assertTrue(settings.setLockScreen(true, bytes(1, 2, 3, 4, 5, 6)).blockingGet())
        assertArrayEquals(hex("01 010203040506"), s.await(2, 0x68))
        fails<IllegalArgumentException> { settings.setLockScreen(false, bytes(1, 2, 3, 4, 5)) }
    }

    @Test
    fun customLabels() {
        val s = SdkSession(300).connect()
        s.connector.settingsFeature().setCustomLabels(listOf("ab", "", "x".repeat(70))).blockingAwait()
        assertArrayEquals(bytes(2, 'a'.code, 'b'.code, 0, 64) + ByteArray(64) { 'x'.code.toByte() }, s.await(2, 0x9F))
    }

    @Test
    fun powerSaveMode() {
        val s = SdkSession(302).connect()
        val settings = s.connector.settingsFeature()
        s.answer(2, 0xA7, packet(2, 0xA8, hex("01 0168 05DC")))
        assertEquals(FcPowerSaveMode(true, 360, 1439), settings.requestPowerSaveMode().blockingGet())
        settings.setPowerSaveMode(FcPowerSaveMode(true, 360, 1500)).blockingAwait()
        assertArrayEquals(bytes(1), s.await(2, 0xA9))
        s.changeFeatures(302, 303)
        settings.setPowerSaveMode(FcPowerSaveMode(true, 360, 1500)).blockingAwait()
        assertArrayEquals(hex("01 0168 059F"), s.await(2, 0xA9, 1))
    }

    @Test
    fun agentData() {
        val s = SdkSession(299).connect()
        val settings = s.connector.settingsFeature()
        settings.setAliAgentData(ByteArray(400) { it.toByte() }).blockingAwait()
        assertArrayEquals(hex("02 00 0190 017D") + ByteArray(381) { it.toByte() }, s.await(2, 0x9D))
        assertArrayEquals(hex("02 01 0190 0013") + ByteArray(19) { (381 + it).toByte() }, s.await(2, 0x9D, 1))
        settings.setAliAgentData(ByteArray(0)).blockingAwait()
        val received = settings.observerAliAgentData().test()
        // A chunk of a payload that never started is dropped
        s.push(packet(2, 0x9E, hex("02 01 0005 0002 0102")), packet(2, 0x9E, hex("02 00 0005 0003 AABBCC")), packet(2, 0x9E, hex("02 01 0005 0002 DDEE")))
        received.awaitCount(1)
        assertArrayEquals(hex("AABBCCDDEE"), received.values().single())
        assertEquals(2, s.sent(2, 0x9D).size)
    }

    @Test
    fun audioDevice() {
        val s = SdkSession().connect()
        val settings = s.connector.settingsFeature()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A1:B2:C3:D4:E5:F6")
        shadowOf(device).setCreatedBond(true) // the user will accept the pairing
        val addresses = settings.observerAudioDeviceAddress().map { it.value ?: "" }.test()
        settings.setAudioDeviceAutoBond(true)
        // A payload that is not 6 bytes is no address
        s.push(packet(2, 0x84, hex("A1B2C3D4E5")), packet(2, 0x84, hex("A1B2C3D4E5F6")))
        addresses.awaitCount(2)
        assertEquals(listOf("", "A1:B2:C3:D4:E5:F6"), addresses.values())
        assertTrue(settings.isAudioDeviceSupport && settings.isAudioDeviceAutoBond)
        SdkSession.until { device.bondState == BluetoothDevice.BOND_BONDED }
        settings.unbindAudioDevice().blockingAwait()
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals(null, settings.audioDeviceAddress)
    }

    @Test
    fun gSensorStream() {
        val s = SdkSession().connect()
        val settings = s.connector.settingsFeature()
        s.answer(5, 0x58, packet(5, 0x59, bytes(1)), hex("5A5A 0001 FFFE 0100"), hex("5A5A01"))
        // Items carry the frame's axes in the order y, z, x; a frame of another form is an invalid item
        assertEquals(
            listOf(FcGSensorData(true, -2, 256, 1), FcGSensorData(false, 0, 0, 0)),
            settings.openGSensorData().take(2).toList().blockingGet()
        )
        assertEquals(0, s.await(5, 0x5B)?.size ?: 0)
        s.answer(5, 0x58, packet(5, 0x59, bytes(0)))
        fails<FcGSensorStartFailedException> { settings.openGSensorData().blockingFirst() }
    }
}
