/*
 * Registers ConfigFeatureImpl as the connector's pre-connected operation, so connecting sends
 * (2,0x20) and parses the (2,0x21) reply. That reply is a run of [type, length, value] items that
 * become typed configs. Device info and the types in cacheFlags are stored in shared preferences
 * under "config2_<decimal type>". A fresh instance loads them back without a connection. A
 * (2,0x51) message triggers a second read and notifies observers. Writes check the device info's
 * feature bits first. Each test scripts the (2,0x20) reply before connecting, because the read
 * runs during connection.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.WatchConnection
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures.CacheFlag
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ConfigFeatureImplTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own connection,
     * connector and config feature.
     */
    private val link = WatchConnection("C0:00:00:00:02:01")
    private val core = link.core
    private val transport = link.transport
    private val connector = link.connector
    private val prefs = core.internalStorage.sharedPreferences

    /** The config read is the connector's pre-connected operation, as in FcDeviceConnector. */
    private val config = ConfigFeatureImpl(connector, core.internalStorage, CacheFlag.NOTIFICATION or CacheFlag.FUNCTION)
        .also { connector.registerPreConnectedOperation(it, null) }

    /** Device info (38 bytes): HR alarm (setting bit 4) supported, DND (setting bit 8) not. */
    private val deviceInfo = ByteArray(38).apply { this[0] = 0x5A; this[37] = 0x10 }
    private val notification = byteArrayOf(0, 0, 0x01, 0x02)
    /**
     * 0x24 has bits 2 and 5 set. Bit 5 (0x20) is the weather flag, which is kept on the phone and
     * is off at first. The function config therefore reads back as 0x24 and not 0x20, which is
     * 0x04.
     */
    private val function = byteArrayOf(0, 0x24)
    /**
     * This is the value of the last bundle item, type 0x4E with length 6. bundle() takes it as a
     * parameter, so a test can change only DND between reads.
     */
    private val dnd = byteArrayOf(1, 0, 0x3C, 0x01, 0x2C, 0)

    /** The (2,0x21) reply: [type, length, value] items, device info first, then the fixed items, then the rest. */
    private fun bundle(dndItem: ByteArray) = byteArrayOf(0x11, 38) + deviceInfo +
            byteArrayOf(0x14, 4) + notification + byteArrayOf(0x17, 4, 0, 0, 0, 7) +
            byteArrayOf(0x1A, 2) + function + byteArrayOf(0x24, 5, 1, 0, 0, 0x05, 0x5F) +
            byteArrayOf(0x27, 7, 1, 0, 0x3C, 0x04, 0x38, 0, 0x3C) + byteArrayOf(0x2A, 9) + ByteArray(9) +
            byteArrayOf(0x30, 10) + ByteArray(10) + byteArrayOf(0x2D, 9) + ByteArray(9) +
            byteArrayOf(0x77, 2, 9, 9) + byteArrayOf(0x4E, 6) + dndItem

    @After
    fun release() {
        config.release()
        connector.release()
    }

    private fun connected() {
        // The reply must be registered before link.connect(), because the pre-connected read asks
        // for (2,0x20) while the connection is being set up.
        transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, bundle(dnd)))
        link.connect()
    }

    @Test
    fun readsTheReplyCachesOnlyFlaggedTypesAndRefreshesOnConfigChanged() {
        connected()

        assertArrayEquals(deviceInfo, config.deviceInfo.getBytes())
        assertArrayEquals(notification, config.getNotificationConfig().getBytes())
        // Without feature 279 the weather flag (5) is the one kept on the phone, off here.
        assertArrayEquals(byteArrayOf(0, 0x04), config.getFunctionConfig().getBytes())
        assertArrayEquals(dnd, config.getDNDConfig().getBytes())
        // The fifth byte of the type 0x24 item [1, 0, 0, 0x05, 0x5F] is 0x5F. The mask turns the
        // signed Byte into an Int from 0 to 255.
        assertEquals(0x5F, config.getHealthMonitorConfig().getBytes()!![4].toInt() and 0xFF)
        // Persisted: device info always, and the types in cacheFlags only.
        assertEquals(listOf("config2_17", "config2_20", "config2_26"), prefs.all.keys.filter { it.startsWith("config2_") }.sorted())
        // Its cacheFlags hold only NOTIFICATION, so getFunctionConfig() is null even though
        // "config2_26" (type 0x1A) is stored. An instance loads device info plus only its own
        // flagged types. The keys 17, 20 and 26 are types 0x11, 0x14 and 0x1A in decimal. DND
        // (0x4E) was never flagged and is not stored.
        val reloaded = ConfigFeatureImpl(connector, core.internalStorage, CacheFlag.NOTIFICATION)
        assertArrayEquals(deviceInfo, reloaded.deviceInfo.getBytes())
        assertArrayEquals(notification, reloaded.getNotificationConfig().getBytes())
        assertNull(reloaded.getFunctionConfig().getBytes())
        assertNull(reloaded.getDNDConfig().getBytes())
        reloaded.release()

        // The config-changed message (2,0x51) makes it read the config again.
        val changes = config.observerDNDConfig().test()
        // Only the last byte differs from the first DND, so the observer emits because the value
        // changed.
        val newDnd = byteArrayOf(0, 0, 0, 0, 0, 1)
        // The new reply replaces the scripted answer before the push, so the second read gets the
        // new bundle.
        transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, bundle(newDnd)))
        transport.push(FcProtocolPacket(2, 0x51))
        changes.awaitCount(1)
        assertArrayEquals(newDnd, changes.values().single().getBytes())
        // One read came from connecting and one from the (2,0x51) push.
        assertEquals(2, transport.packets.count { it.cmdId == 2 && it.keyId == 0x20 })
    }

    @Test
    fun writesASupportedItemAndRefusesAnUnsupportedOneWithoutSending() {
        connected()

        // Flag 31 is the top bit of the 4-byte value read big-endian, so 0x00000102 becomes
        // 0x80000102. That matches the [0x80, 0, 1, 2] payload sent as (2,0x12). The cached value
        // is updated to the same bytes.
        val enabled = FcNotificationConfig.Builder(notification).setFlagEnabled(31, true).create()
        config.setNotificationConfig(enabled).blockingAwait(5, TimeUnit.SECONDS)
        WatchConnection.until { link.sent(2, 0x12).isNotEmpty() }
        assertEquals(listOf<Byte>(0x80.toByte(), 0, 0x01, 0x02), link.sent(2, 0x12).single())
        assertArrayEquals(enabled.getBytes(), config.getNotificationConfig().getBytes())

        // The packet count before the refused write, together with the 200 ms pause, shows that no
        // packet goes out late either. DND is gated by setting bit 8, which the device info leaves
        // clear, while it sets bit 4 (0x10 in byte 37).
        val sent = transport.packets.size
        config.setDNDConfig(FcDNDConfig(dnd)).test().assertError(FcUnSupportFeatureException::class.java)
        Thread.sleep(200)
        assertEquals(sent, transport.packets.size)
    }
}
