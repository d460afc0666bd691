/*
 * Checks the Bluetooth layer under the SDK, with Robolectric shadows routing RxAndroidBle calls to
 * WatchStandIn objects. It covers the filtering and naming done by FcSDK's scanner, writes and
 * notifications on the FcGattUuids characteristics, a connection ending when the watch drops the
 * link, and the adapter state tracked by core.environmentHelper. Phone Bluetooth is switched on
 * before each test.
 */
package com.pritezo.fitcloud.sdk.core

import android.os.Looper
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.v2.FcSDK
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class BleLinkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val core = FcCore(app, RxBleClient.create(app))

    @Before
    fun bluetoothOn() {
        WatchStandIn.switchPhoneBluetooth(true)
    }

    @Test
    fun scanKeepsTheSdkCompanyIdsAndDropsTheLeadingH() {
        WatchStandIn("C0:00:00:00:00:01", "H1234", 0x5448).advertise()
        WatchStandIn("C0:00:00:00:00:02", "H77", 0x4254).advertise()
        WatchStandIn("C0:00:00:00:00:03", "H99", 0x1234).advertise()
        val scanner = FcSDK.createScanner(core)

        // The watches already advertise, so their results arrive during subscribe, and values() is
        // read after dispose has stopped the scan.
        val seen = scanner.scan().test().apply { dispose() }.values()

        // The watch with company id 0x1234 is left out. For 0x5448 the leading H is removed, while
        // for 0x4254 the name stays as advertised.
        assertEquals(
            mapOf("C0:00:00:00:00:01" to "1234", "C0:00:00:00:00:02" to "H77"),
            seen.associate { it.device.macAddress to it.name }
        )
    }

    /**
     * Passes false for autoConnect and returns a TestObserver that records the RxBleConnection.
     */
    private fun connect(watch: WatchStandIn) = core.rxBleClient.getBleDevice(watch.address).establishConnection(false).test()

    @Test
    fun writesReachTheWatchAndNotificationsComeBack() {
        val watch = WatchStandIn("C0:00:00:00:00:04", "H1", 0x5448)
        // Echoes each written value back as a notification with 9 in front.
        watch.onWrite = { watch.notify(byteArrayOf(9) + it) }
        val link = connect(watch).awaitCount(1)
        val connection: RxBleConnection = link.values()[0]
        // flatMap flattens the notification observable into the byte arrays it carries.
        val notified = connection.setupNotification(FcGattUuids.NOTIFY).flatMap { it }.test()

        assertArrayEquals(byteArrayOf(1, 2), connection.writeCharacteristic(FcGattUuids.WRITE, byteArrayOf(1, 2)).blockingGet())
        assertArrayEquals(byteArrayOf(9, 1, 2), notified.awaitCount(1).values()[0])
        assertArrayEquals(byteArrayOf(1, 2), watch.received.single())
        // A request for 512 yields 247.
        assertEquals(247, connection.requestMtu(512).blockingGet())
    }

    @Test
    fun aDroppedLinkEndsTheConnection() {
        val watch = WatchStandIn("C0:00:00:00:00:05", "H1", 0x5448)
        val link = connect(watch).awaitCount(1)
        val notified = link.values()[0].setupNotification(FcGattUuids.NOTIFY).test().awaitCount(1)

        // Dropping the link ends both the connection and the notification setup with
        // BleDisconnectedException.
        watch.dropLink()

        link.await(5, TimeUnit.SECONDS)
        link.assertError(BleDisconnectedException::class.java)
        notified.await(5, TimeUnit.SECONDS)
        notified.assertError(BleDisconnectedException::class.java)
    }

    @Test
    fun adapterStateFollowsTheSystem() {
        val helper = core.environmentHelper
        val states = helper.observerAdapterEnabled().test()

        WatchStandIn.switchPhoneBluetooth(false)
        // Idling the main looper delivers the adapter broadcast before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(helper.isAdapterEnabled())
        WatchStandIn.switchPhoneBluetooth(true)
        shadowOf(Looper.getMainLooper()).idle()

        // The first true is the state at subscription, followed by one value per switch.
        states.assertValues(true, false, true)
    }
}
