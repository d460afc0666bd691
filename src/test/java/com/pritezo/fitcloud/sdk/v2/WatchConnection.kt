/*
 * Builds one watch from WatchStandIn, a WatchTransport that records the packets the watch receives
 * and can be given scripted replies, and an FcBaseConnector wired to the app's FcCore with a
 * PacketMessageParser. Tests script replies on transport, call connect(), then read back what was
 * sent through sent(). The shared until() is the only wait these tests use. It polls a condition
 * instead of relying on callbacks.
 */
package com.pritezo.fitcloud.sdk.v2

import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.standin.WatchTransport
import com.pritezo.fitcloud.sdk.v2.features.PacketMessageParser
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/**
 * Test helper: a watch stand-in and a connector built as FcDeviceConnector builds it (needs the
 * stand-in's shadows in the test's @Config).
 */
class WatchConnection(address: String) {
    val app = RuntimeEnvironment.getApplication()
    val core = FcCore(app, RxBleClient.create(app))
    val watch = WatchStandIn(address, "H8", 0x5448)
    val transport = WatchTransport(watch)
    val connector: FcBaseConnector = FcBaseConnector.Builder(core)
        .setMaxBatchSize(188)
        .setTestStrictMode(false)
        .setTestDeviceNameRegex(null)
        .setMessageHandler(PacketMessageParser())
        .build()

    /**
     * Blocks until the connector reports CONNECTED and fails the test after about 5 s. Replies
     * needed during connection must be scripted before this call.
     */
    fun connect() {
        WatchStandIn.switchPhoneBluetooth(true)
        connector.connect(watch.address)
        until { connector.state == FcConnectorState.CONNECTED }
    }

    /** Packets (cmd, key) the watch received, with their payloads. */
    fun sent(cmd: Int, key: Int) = transport.packets.filter { it.cmdId == cmd && it.keyId == key }.map { it.keyData?.toList() }

    companion object {
        /**
         * Checks the condition every 10 ms against a deadline 5000 ms from the call. If the
         * condition never holds, assertTrue fails with "timed out" after at most about 5 s. A
         * condition that already holds returns at once.
         */
        fun until(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                Thread.sleep(10)
            }
        }
    }
}
