/*
 * Tests the SDK's connection jobs against a scripted watch under Robolectric: adapter state,
 * reconnection delays, scanning, bind and login, link control and the enter-DFU request. Each test
 * builds an SdkSession whose transport records every packet the watch receives and lets the test
 * script the watch's replies. Assertions therefore check two things: what the SDK sends,
 * identified by command and key id, and what it reports through its observables and fields. Steps
 * within a test run in order, because each one relies on the connection state the previous step
 * left.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.CONNECTED
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.CONNECTING
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.PRE_CONNECTED
import com.pritezo.fitcloud.sdk.connector.FcDisconnectedReason
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.ADDRESS
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ConnectionJobsTest {

    /**
     * Lists every packet the watch got as a command id to key id pair, in order of arrival, so a
     * test can assert the exact command sequence of a connection.
     */
    private fun SdkSession.keys() = transport.packets.map { it.cmdId to it.keyId }

    /**
     * The platform adapter of the session's app, used to reach the LE scanner and to get a
     * BluetoothDevice by address.
     */
    private val SdkSession.adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Blocks until the connector reports CONNECTED, so the next step starts on a finished
     * connection rather than one still in progress.
     */
    private fun SdkSession.connected() = until { connector.connectorState == CONNECTED }

    @Test
    fun j1AdapterStateAndReconnectFrequency() {
        val s = SdkSession()
        // Subscribed before the toggling, so the recorded values start with the current state true
        // and then show the off and on switches.
        val adapter = s.sdk.observerAdapterEnabled().test()
        WatchStandIn.switchPhoneBluetooth(false)
        // Adapter state broadcasts reach the SDK through the main looper, so the looper is drained
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, s.sdk.isAdapterEnabled())
        WatchStandIn.switchPhoneBluetooth(true)
        shadowOf(Looper.getMainLooper()).idle()
        adapter.assertValues(true, false, true)

        // A lost link is retried after 1 s when reconnecting frequently, after 5 s otherwise.
        s.sdk.setReConnectFrequent(true)
        s.connect()
        s.watch.dropLink()
        // nextRetryTime turns positive only once a retry is scheduled; waiting on it keeps the
        // delay from being read too early.
        until { s.connector.nextRetryTime > 0 }
        assertEquals(FcDisconnectedReason.DISCONNECT_LOST, s.connector.disconnectedReason)
        assertTrue(s.connector.nextRetryTime - System.currentTimeMillis() <= 1000)
        s.connected()
        s.sdk.setReConnectFrequent(false)
        s.watch.dropLink()
        until { s.connector.nextRetryTime > 0 }
        assertTrue(s.connector.nextRetryTime - System.currentTimeMillis() > 1000)
        // Closing cancels the pending retry, which shows as nextRetryTime back at 0.
        s.connector.close()
        assertEquals(0L, s.connector.nextRetryTime)
    }

    @Test
    fun j2ScanKeepsTheSdkWatchesAndScansHarderInTheForeground() {
        val s = SdkSession()
        // A second advertiser with company id 0x1234 is on air beside the session's watch, yet the
        // scan must emit only one result.
        WatchStandIn("C0:00:00:00:00:09", "H99", 0x1234).advertise()
        s.watch.advertise()
        s.sdk.setForeground(true)
        val le = s.adapter.bluetoothLeScanner

        val found = s.sdk.scanner.scan().test()
        // In the foreground the single active platform scan uses low-latency mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, shadowOf(le).activeScans.single().scanSettings()!!.scanMode)
        val watch = found.values().single()
        assertEquals(listOf(ADDRESS, "1234", "H1234", 0x5448), listOf(watch.device.macAddress, watch.name, watch.advertisedName, watch.companyId))
        // Disposing the subscription must stop the platform scan as well.
        found.dispose()
        assertTrue(shadowOf(le).activeScans.isEmpty())

        WatchStandIn.switchPhoneBluetooth(false)
        // With Bluetooth off the scan fails with a BleException rather than emitting nothing.
        s.sdk.scanner.scan().test().assertError(BleException::class.java)
    }

    @Test
    fun j3ConnectBindLoginReAuthAndLinkControl() {
        val s = SdkSession()
        val c = s.connector
        val states = c.observerConnectorState().test()
        val errors = c.observerConnectorError().test()
        s.connect()
        assertEquals(listOf(CONNECTING, PRE_CONNECTED, CONNECTED), states.values())
        // Bind sends the user id under (3, 0x11) first, then the packets keyed (1, 5), (2, 5), (2,
        // 0x20) and (2, 1), in that order.
        assertEquals(listOf(3 to 0x11, 1 to 5, 2 to 5, 2 to 0x20, 2 to 1), s.keys())
        assertArrayEquals("user-1".toByteArray(), s.await(3, 0x11))
        assertArrayEquals(bytes(1), s.await(1, 5))
        assertArrayEquals(hex("01 1E 06D6 02BC"), s.await(2, 5))
        assertEquals(ADDRESS, c.device?.address)
        assertTrue(c.isBindOrLogin)

        // Same user, now login: the link stays and only the changed user info goes out.
        c.connect(ADDRESS, "user-1", false, false, 31, 175f, 70f)
        // The login call passes age 31, height 175 and weight 70, and they arrive as 0x1F = 31,
        // 0x06D6 = 1750 and 0x02BC = 700, so height and weight go out ten times larger.
        assertArrayEquals(hex("00 1F 06D6 02BC"), s.await(2, 5, 1))
        // There is still a single bind packet, showing that the login to the same user did not
        // rebuild the link.
        assertEquals(listOf(3 to 0x11), s.keys().filter { it.first == 3 })
        // Another user: closed and logged in again.
        c.connect(ADDRESS, "user-2", false, false, 31, 175f, 70f)
        // Login uses key 0x13, not the bind key 0x11.
        assertArrayEquals("user-2".toByteArray(), s.await(3, 0x13))
        s.connected()

        c.disconnect()
        assertEquals(FcDisconnectedReason.DISCONNECT_TEMPORARY, c.disconnectedReason)
        assertNull(c.device)
        c.reconnect()
        // The last argument of await picks which occurrence of that key to return, here the second
        // login.
        s.await(3, 0x13, 1)
        s.connected()
        // The bind flag changed: closed and bound again, through a BluetoothDevice.
        val device = s.adapter.getRemoteDevice(ADDRESS)
        c.connect(device, "user-2", true, false, 31, 175f, 70f)
        assertArrayEquals("user-2".toByteArray(), s.await(3, 0x11, 1))
        s.connected()
        c.close()
        assertEquals(FcDisconnectedReason.DISCONNECT_CLOSE, c.disconnectedReason)
        // After close, connecting from an RxBleDevice also works, and it logs in with the third
        // (3, 0x13) packet.
        c.connect(s.sdk.rxBleClient.getBleDevice(ADDRESS), "user-2", false, false, 31, 175f, 70f)
        s.await(3, 0x13, 2)
        s.connected()

        // A refused user is reported and not retried.
        s.answer(3, 0x13, packet(3, 0x14, bytes(1)))
        c.connect(ADDRESS, "user-3", false, false, 31, 175f, 70f)
        until { c.disconnectedReason == FcDisconnectedReason.DISCONNECT_PRE_CONNECT_FAILED }
        assertTrue(errors.values().single().cause is FcAuthException)
        // Exactly one login for user-3 went out, so the refused login was not retried.
        assertEquals(1, s.sent(3, 0x13).count { it.contentEquals("user-3".toByteArray()) })
    }

    @Test
    fun j5EnterDfuRequest() {
        val s = SdkSession().connect()
        val settings = s.connector.settingsFeature()
        // A reply of 1 then 7 yields 7, and a reply starting with 0 yields 0 even with 7 after it.
        // A single byte is too short and fails with FcFormatException.
        s.answer(1, 1, packet(1, 2, bytes(1, 7)))
        assertEquals(7, settings.requestEnterDfu().blockingGet())
        // The request itself carries no payload, either null or empty.
        assertTrue(s.await(1, 1)?.isEmpty() ?: true)
        s.answer(1, 1, packet(1, 2, bytes(0, 7)))
        assertEquals(0, settings.requestEnterDfu().blockingGet())
        s.answer(1, 1, packet(1, 2, bytes(1)))
        settings.requestEnterDfu().test().await().assertError(FcFormatException::class.java)
    }
}
