/*
 * Prepares a session whose watch answers bind (3,0x11), login (3,0x13) and config (2,0x20) before
 * FcSDK is built, so connect succeeds with either bind value. The config reply puts configItems
 * after the 44-byte device info. The companion's helpers build packets and byte arrays and poll
 * with a timeout, and await and sent compare cmd and key after the same byte narrowing that packet
 * applies.
 */
package com.pritezo.fitcloud.sdk.v2

import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.standin.WatchTransport
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * Test helper for the job tests (needs the stand-in's shadows in the test's @Config): a watch
 * stand-in that accepts bind and login and reports a device info with [features], and an FcSDK
 * built as an app builds it. Tests program further replies with [answer] and read what the watch
 * received with [await] and [sent].
 */
class SdkSession(
    vararg features: Int,
    builtIn: FcBuiltInFeatures? = FcBuiltInFeatures(),
    configItems: ByteArray = ByteArray(0),
) {
    val app = RuntimeEnvironment.getApplication()
    val watch: WatchStandIn
    val transport: WatchTransport
    val sdk: FcSDK

    init {
        WatchStandIn.switchPhoneBluetooth(true)
        watch = WatchStandIn(ADDRESS, "H1234", FcSDK.COMPANY_ID_1)
        transport = WatchTransport(watch)
        answer(3, 0x11, packet(3, 0x12, byteArrayOf(0)))
        answer(3, 0x13, packet(3, 0x14, byteArrayOf(0)))
        // The 44 in the header matches deviceInfo's length, and configItems follow the device
        // info.
        answer(2, 0x20, packet(2, 0x21, byteArrayOf(0x11, 44) + deviceInfo(*features) + configItems))
        // With builtIn null, setBuiltInFeatures is never called.
        sdk = FcSDK.Builder(app).apply { builtIn?.let { setBuiltInFeatures(it) } }.build()
    }

    /**
     * A getter, so it reads sdk.connector on every access.
     */
    val connector: FcConnector get() = sdk.connector

    /** Connects (bind or login) as an app does and waits for CONNECTED. */
    fun connect(bind: Boolean = true): SdkSession {
        connector.connect(ADDRESS, "user-1", bind, true, 30, 175f, 70f)
        // startWithItem seeds the current state, so a session that is already CONNECTED does not
        // sit until the 10 s timeout.
        connector.observerConnectorState().startWithItem(connector.connectorState)
            .filter { it == FcConnectorState.CONNECTED }.timeout(10, TimeUnit.SECONDS).blockingFirst()
        return this
    }

    /** Answers each packet (cmd, key) from the phone with [items] (packets or raw notifications). */
    fun answer(cmd: Int, key: Int, vararg items: Any) = transport.answer(cmd, key, *items)

    /** Sends [items] from the watch now. */
    fun push(vararg items: Any) = transport.push(*items)

    /** Payloads of the packets (cmd, key) the watch received so far. */
    fun sent(cmd: Int, key: Int): List<ByteArray?> =
        transport.packets.filter { it.cmdId == cmd.toByte().toInt() && it.keyId == key.toByte().toInt() }.map { it.keyData }

    /** The payload of the [n]th packet (cmd, key) the watch received, waiting for it to arrive. */
    fun await(cmd: Int, key: Int, n: Int = 0): ByteArray? {
        // Waits until at least n + 1 matching packets have arrived.
        until { sent(cmd, key).size > n }
        return sent(cmd, key)[n]
    }

    companion object {
        const val ADDRESS = "C0:11:22:33:44:55"

        fun packet(cmd: Int, key: Int, data: ByteArray? = null) = FcProtocolPacket(cmd.toByte(), key.toByte(), data)

        fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /**
         * Narrows each int, so bytes(0xFF) holds -1.
         */
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

        /** A device info of 44 bytes (4 extended bytes) that supports [features]. */
        fun deviceInfo(vararg features: Int) = ByteArray(44).also { b ->
            b[38] = 4
            for (f in features) {
                // Bits below SETTING_BASE count down from b[9]: feature 10 sets b[8] bit 2.
                // Setting bits count down from b[37] after subtracting 0x100, and extended bits
                // count up from b[39] after subtracting 0x200, so 0x203 sets b[39] bit 3.
                val (index, bit) = when {
                    f < FcDeviceInfo.SETTING_BASE -> 9 - f / 8 to f % 8
                    f < FcDeviceInfo.EXTENDED_BASE -> (37 - (f - 0x100) / 8) to (f - 0x100) % 8
                    else -> (39 + (f - 0x200) / 8) to (f - 0x200) % 8
                }
                // OR keeps the bits already set, so several features can share a byte.
                b[index] = (b[index].toInt() or (1 shl bit)).toByte()
            }
        }

        /**
         * Polls every 10 ms and fails through assertTrue once timeoutMs has passed.
         */
        fun until(timeoutMs: Long = 10000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                Thread.sleep(10)
            }
        }
    }
}
