/*
 * Tests the config feature through SdkSession and FcSDK. On connect, the (2,0x21) bundle is parsed
 * into device info and typed configs. Flagged types are kept for a later FcSDK on the same phone.
 * A (2,0x51) message or refresh() reads the config again and notifies observers only of the types
 * that changed. Every config kind is then written with its own key, gate and wire form. items()
 * writes the eight fixed items and a DND item as hex, and configRead() scripts a reply whose
 * device info lists the given features.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.deviceInfo
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures.CacheFlag
import com.pritezo.fitcloud.sdk.v2.model.BytesModel
import com.pritezo.fitcloud.sdk.v2.model.config.*
import io.reactivex.rxjava3.core.Completable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ConfigJobsTest {

    /** The items after the device info in (2,0x21): the 8 fixed ones in order, then DND. */
    private fun items(function: String, dnd: String) = hex(
        "14 04 00000102  17 04 00000007  1A 02 $function  24 07 01000005 5F0000  27 07 01003C0438 003C" +
            "2A 09 ${"00".repeat(9)}  30 0A ${"00".repeat(10)}  2D 09 ${"00".repeat(9)}  4E 06 $dnd"
    )

    /**
     * The reply is a type 0x11 item of length 44 holding deviceInfo(features), followed by the
     * given items. Each later (2,0x20) request gets this reply.
     */
    private fun SdkSession.configRead(vararg features: Int, items: ByteArray) =
        answer(2, 0x20, packet(2, 0x21, bytes(0x11, 44) + deviceInfo(*features) + items))

    @Test
    fun j6DeviceInfoAndConfigReadCachedObservedAndRefreshed() {
        // Only notification and DND are kept, so the second FcSDK has DND but no health monitor
        // config.
        val builtIn = FcBuiltInFeatures().apply { cacheFlags = CacheFlag.NOTIFICATION or CacheFlag.DND }
        val s = SdkSession(264, builtIn = builtIn, configItems = items("0024", "01003C012C00")).connect()
        val config = s.connector.configFeature()
        assertArrayEquals(deviceInfo(264), config.deviceInfo.getBytes())
        assertTrue(config.deviceInfo.isSupportFeature(264))
        assertArrayEquals(hex("00000102"), config.getNotificationConfig().getBytes())
        assertArrayEquals(hex("01000005 5F0000"), config.getHealthMonitorConfig().getBytes())
        assertArrayEquals(hex("01003C012C00"), config.getDNDConfig().getBytes())
        // A new FcSDK on this phone starts from the kept device info and the flagged types only.
        val kept = FcSDK.Builder(s.app).setBuiltInFeatures(builtIn).build().connector.configFeature()
        assertArrayEquals(deviceInfo(264), kept.deviceInfo.getBytes())
        assertArrayEquals(hex("01003C012C00"), kept.getDNDConfig().getBytes())
        assertNull(kept.getHealthMonitorConfig().getBytes())

        // The config-changed message reads it again; observers get the types that changed.
        val infos = config.observerDeviceInfo().test()
        val dnds = config.observerDNDConfig().test()
        val changed = config.observerAnyChanged().test()
        s.configRead(264, 260, items = items("0024", "000000000001"))
        s.push(packet(2, 0x51))
        dnds.awaitCount(1)
        assertTrue(infos.values().single().isSupportFeature(260))
        assertArrayEquals(hex("000000000001"), dnds.values().single().getBytes())
        changed.assertValues(0x11, 0x4E)
        // The deprecated getBytes() returns the last reply as received.
        @Suppress("DEPRECATION")
        assertArrayEquals(bytes(0x11, 44) + deviceInfo(264, 260) + items("0024", "000000000001"), config.getBytes())

        // refresh() reads again; a reply not starting with the device info changes nothing.
        s.answer(2, 0x20, packet(2, 0x21, hex("4E 06 010000000000")))
        config.refresh()
        @Suppress("DEPRECATION")
        until { config.getBytes()?.size == 8 }
        Thread.sleep(100)
        assertArrayEquals(hex("000000000001"), config.getDNDConfig().getBytes())
        assertEquals(3, s.sent(2, 0x20).size)
    }

    /**
     * Holds the write key, the data to write, its setter and getter, and the expected payload on
     * the wire, which equals the data except for sedentary.
     */
    private class Kind(val key: Int, val data: String, val set: (ByteArray) -> Completable, val get: () -> BytesModel, val sent: String = data)

    @Test
    fun j7WriteEachConfigKindWithGatesAndTheLocalWeatherSwitch() {
        /**
         * 260 is among the listed features, and 275 and 279 are not. That decides the heart-rate
         * alarm gate, the 5-byte sedentary form and the local weather switch below.
         */
        val features = intArrayOf(274, 260, 261, 264, 11, 273, 277, 17)
        val s = SdkSession(*features, configItems = items("0024", "01003C012C00")).connect()
        val f = s.connector.configFeature()
        // Without feature 279 the weather flag (5) is the phone's own switch, off so far.
        assertArrayEquals(hex("0004"), f.getFunctionConfig().getBytes())

        /**
         * Sedentary stores all 7 bytes but sends only the first 5 without feature 275. The
         * function write of 0024 also turns the phone's weather switch on (bit 0x20).
         */
        val kinds = listOf(
            Kind(0x12, "80000102", { f.setNotificationConfig(FcNotificationConfig(it)) }, f::getNotificationConfig),
            Kind(0x15, "0000000F", { f.setPageConfig(FcPageConfig(it)) }, f::getPageConfig),
            Kind(0x18, "0024", { f.setFunctionConfig(FcFunctionConfig(it)) }, f::getFunctionConfig),
            Kind(0x22, "01003C0438 1E00", { f.setHealthMonitorConfig(FcHealthMonitorConfig(it)) }, f::getHealthMonitorConfig),
            // Without feature 275 the sedentary config goes out in its 5-byte form.
            Kind(0x25, "01003C0438 002D", { f.setSedentaryConfig(FcSedentaryConfig(it)) }, f::getSedentaryConfig, "01003C0438"),
            Kind(0x28, "01 003C 0438 005A 0000", { f.setDrinkWaterConfig(FcDrinkWaterConfig(it)) }, f::getDrinkWaterConfig),
            Kind(0x2E, "787C5055 00000000 0001", { f.setBloodPressureConfig(FcBloodPressureConfig(it)) }, f::getBloodPressureConfig),
            Kind(0x2B, "01 0000 0546 000000 02", { f.setTurnWristLightingConfig(FcTurnWristLightingConfig(it)) }, f::getTurnWristLightingConfig),
            Kind(0x46, "01 A0 28", { f.setHeartRateAlarmConfig(FcHeartRateAlarmConfig(it)) }, f::getHeartRateAlarmConfig),
            Kind(0x49, "01 8C 5A 3C 28", { f.setBloodPressureAlarmConfig(FcBloodPressureAlarmConfig(it)) }, f::getBloodPressureAlarmConfig),
            Kind(0x4C, "01 0528 01A4 00", { f.setDNDConfig(FcDNDConfig(it)) }, f::getDNDConfig),
            Kind(0x57, "01 05 1C 07E90301 0102 00", { f.setWomenHealthConfig(FcWomenHealthConfig(it)) }, f::getWomenHealthConfig),
            Kind(0x5A, "01", { f.setProtectionReminderConfig(FcProtectionReminderConfig(it)) }, f::getProtectionReminderConfig),
            Kind(0x62, "01 0258 0474 003C", { f.setHandWashingReminderConfig(FcHandWashingReminderConfig(it)) }, f::getHandWashingReminderConfig),
            Kind(0x7B, "0103", { f.setScreenVibrateConfig(FcScreenVibrateConfig(it)) }, f::getScreenVibrateConfig),
        )
        /**
         * For each kind, the write must finish within 5 s, (2, key) must carry the expected
         * payload, and the getter must then return the full data.
         */
        for (k in kinds) {
            assertTrue(k.set(hex(k.data)).blockingAwait(5, TimeUnit.SECONDS))
            assertArrayEquals("key ${k.key}", hex(k.sent), s.await(2, k.key))
            assertArrayEquals("key ${k.key}", hex(k.data), k.get().getBytes())
        }

        // The watch drops feature 260 and reports the weather flag off: the phone keeps its switch (on).
        s.configRead(*features.filter { it != 260 }.toIntArray(), items = items("0004", "000000000001"))
        s.push(packet(2, 0x51))
        until { f.getDNDConfig().getBytes()?.last() == 1.toByte() }
        /**
         * The watch reported 0x04, but without feature 279 bit 0x20 comes from the phone's own
         * switch, which is on, so 0x04 or 0x20 gives 0x24.
         */
        assertArrayEquals(hex("0024"), f.getFunctionConfig().getBytes())
        /**
         * With 260 gone, the (2,0x46) heart-rate alarm write is refused with
         * FcUnSupportFeatureException.
         */
        f.setHeartRateAlarmConfig(FcHeartRateAlarmConfig(hex("01 A0 28"))).test().assertError(FcUnSupportFeatureException::class.java)
    }
}
