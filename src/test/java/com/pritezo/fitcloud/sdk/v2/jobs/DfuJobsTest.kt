/*
 * Runs firmware upgrades end to end against watches of two platforms. The connector asks the watch
 * to enter DFU, drops the link with reason DFU, streams the file in 2048-byte blocks and then
 * reconnects. The source is either a local file or an HTTP download from a loopback HttpServer.
 * Progress is checked on the DFU manager's state stream; failures are checked by the prefix of the
 * error message and by the state left behind. Results arrive on the main thread, so every run goes
 * through run(), which keeps the main looper idling until the Completable ends.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import android.content.pm.PackageManager
import android.net.Uri
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.CONNECTED
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.DISCONNECTED
import com.pritezo.fitcloud.sdk.connector.FcDisconnectedReason
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.deviceInfo
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager.DfuState.*
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager.DfuType
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager.StateProgress
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo.Feature
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.observers.TestObserver
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class DfuJobsTest {

    /** Runs [c] to its end, letting the main looper (observeOn mainThread) run meanwhile. */
    private fun run(c: Completable): TestObserver<Void> = c.test().also { o ->
        until(30000) { ShadowLooper.idleMainLooper(); o.await(20, java.util.concurrent.TimeUnit.MILLISECONDS) }
    }

    @Test
    fun upgradeFromFileAndHttpThroughTheRealtekStandInWithItsErrors() {
        val s = SdkSession(Feature.PLATFORM_8762C)
        // Declares the BLE system feature, which Robolectric's package manager does not report by
        // default.
        shadowOf(s.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // From here on, enter-DFU requests (1, 0x01) get the reply 1, 7.
        s.connect().answer(1, 0x01, packet(1, 0x02, bytes(1, 7)))
        val dir = Files.createTempDirectory("dfu").toFile()
        // 20480 bytes make 10 blocks of 2048, so progress rises in steps of 10.
        val fw = File(dir, "fw.bin").apply { writeBytes(ByteArray(20480) { it.toByte() }) }
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/fw.bin") { it.sendResponseHeaders(200, fw.length()); it.responseBody.use { o -> o.write(fw.readBytes()) } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/fw.bin"

        // A file: the watch is asked to enter DFU, the link is dropped for DFU, the stand-in reads
        // the 10 blocks of 2048 bytes, and the link comes back.
        val dfu = s.connector.newDfuManager(true, dir)
        val states = dfu.observerStateProgress().test()
        // Maps each drop to its reason, so the test can show that the only drop was caused by DFU.
        val drops = s.connector.observerConnectorState().filter { it == DISCONNECTED }.map { s.connector.disconnectedReason }.test()
        run(dfu.start(DfuType.FIRMWARE, Uri.fromFile(fw), 0)).assertComplete()
        // The enter-DFU request went out with no payload.
        assertArrayEquals(null, s.await(1, 0x01))
        // Progress starts with -1 and 0 before the first block, then adds 10 per block up to 100,
        // and a final 100 is emitted as the run ends.
        val ing = (listOf(-1, 0) + (10..100 step 10) + 100).map { StateProgress(DFU_ING, it) }
        assertEquals(listOf(StateProgress(NONE), StateProgress(PREPARE_FILE), StateProgress(PREPARE_DFU)) + ing +
            StateProgress(DFU_SUCCESS), states.values())
        assertEquals(listOf(FcDisconnectedReason.DISCONNECT_DFU), drops.values())
        until { s.connector.connectorState == CONNECTED }

        // http: downloaded to 100 %, then the same run.
        val http = s.connector.newDfuManager(true, dir)
        val httpStates = http.observerStateProgress().test()
        run(http.start(DfuType.DIAL, Uri.parse(url), 0x01)).assertComplete()
        // distinct() collapses the repeated progress states so only their order is compared; an
        // http source starts with DOWNLOAD_FILE.
        assertEquals(listOf(NONE, DOWNLOAD_FILE, PREPARE_FILE, PREPARE_DFU, DFU_ING, DFU_SUCCESS), httpStates.values().map { it.state }.distinct())
        assertEquals(StateProgress(DOWNLOAD_FILE, 100), httpStates.values().last { it.state == DOWNLOAD_FILE })
        until { s.connector.connectorState == CONNECTED }
        // Stopping the server here makes the first error case's URL refuse the connection.
        server.stop(0)

        // The errors: those of the download, the file and the Realtek run end with DFU_FAIL; the
        // refusals before the run (mode, adapter) leave the state at NONE.
        val gone = File(dir, "gone.bin").apply { writeBytes(ByteArray(4096)) }
        // Builds a setup that waits for the link, answers the next device-info read with the given
        // features and pushes (2, 0x51) so the connector reads it again, then waits until the new
        // info is in place. Called with no features, it makes the next start fail with the mode
        // error.
        fun icType(vararg f: Int) = {
            until { s.connector.connectorState == CONNECTED } // back after the failed run
            s.answer(2, 0x20, packet(2, 0x21, byteArrayOf(0x11, 44) + deviceInfo(*f)))
            s.push(packet(2, 0x51))
            until { s.connector.configFeature().deviceInfo.bytes.contentEquals(deviceInfo(*f)) }
        }
        // The cases run in order and each changes shared state for the ones after it: the first
        // three fail during the run, and the rest are refused before it starts.
        for ((i, case) in listOf(
            Triple({}, url, "DFU environment error 3"), // refused connection
            Triple({}, Uri.fromFile(File(dir, "none.bin")).toString(), "DFU file error 2"),
            Triple({}, Uri.fromFile(gone).toString(), "DFU process error 4097"), // deleted while DFU waits
            Triple(icType(), Uri.fromFile(fw).toString(), "DFU mode error 4"),
            Triple({ WatchStandIn.switchPhoneBluetooth(false) }, Uri.fromFile(fw).toString(), "DFU environment error 2"),
            Triple({ ShadowBluetoothAdapter.setIsBluetoothSupported(false) }, Uri.fromFile(fw).toString(), "DFU environment error 1"),
        ).withIndex()) {
            val (prepare, uri, error) = case
            prepare()
            val m = s.connector.newDfuManager(true, dir)
            // Deletes gone.bin as soon as DFU begins. Only the third case reads that file; for the
            // later cases the file is already gone.
            m.observerStateProgress().filter { it.state == DFU_ING }.subscribe { gone.delete() }
            run(m.start(DfuType.UI, Uri.parse(uri), 0)).assertError { it.message!!.startsWith(error) }
            // The first three indices fail inside the run and end at DFU_FAIL, while the refusals
            // leave the state at NONE.
            assertEquals(if (i < 3) DFU_FAIL else NONE, m.observerStateProgress().blockingFirst().state)
        }
        // Restores the support flag that the last case cleared.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
    }

    @Test
    fun upgradeOfA6621WatchThroughItsEngineStandInWithItsRefusalAndError() {
        val s = SdkSession(Feature.PLATFORM_6621).connect()
        s.answer(1, 0x01, packet(1, 0x02, bytes(1, 7)))
        val dir = Files.createTempDirectory("dfu6621").toFile()
        // 7000 bytes take 4 blocks of 2048, the last one partial.
        val fw = File(dir, "fw.bin").apply { writeBytes(ByteArray(7000)) }

        // GAME is refused before anything is sent.
        val refused = s.connector.newDfuManager(true, dir)
        run(refused.start(DfuType.GAME, Uri.fromFile(fw), 0)).assertError { it.message == "DFU mode error 4" }
        // The empty list shows that the refused start sent no enter-DFU request.
        assertEquals(listOf<ByteArray?>(), s.sent(1, 0x01))

        // Firmware: the engine reads 4 blocks of 2048 bytes, then ends.
        val dfu = s.connector.newDfuManager(true, dir)
        val states = dfu.observerStateProgress().test()
        run(dfu.start(DfuType.FIRMWARE, Uri.fromFile(fw), 0)).assertComplete()
        assertArrayEquals(null, s.await(1, 0x01))
        // Progress per block is bytes done over 7000, truncated: 2048 gives 29, 4096 gives 58 and
        // 6144 gives 87. The whole file then gives 100, and 100 is emitted once more at the end.
        assertEquals(listOf(NONE, PREPARE_FILE, PREPARE_DFU).map { StateProgress(it) } +
            listOf(-1, 29, 58, 87, 100, 100).map { StateProgress(DFU_ING, it) } + StateProgress(DFU_SUCCESS), states.values())
        until { s.connector.connectorState == CONNECTED }

        // A file the engine cannot read ends with its error.
        val gone = File(dir, "gone.bin").apply { writeBytes(ByteArray(4096)) }
        val m = s.connector.newDfuManager(true, dir)
        // Deleting the file once DFU starts makes the engine's read fail, ending with process
        // error 1 and DFU_FAIL.
        m.observerStateProgress().filter { it.state == DFU_ING }.subscribe { gone.delete() }
        run(m.start(DfuType.DIAL, Uri.fromFile(gone), 0)).assertError { it.message == "DFU process error 1" }
        assertEquals(DFU_FAIL, m.observerStateProgress().blockingFirst().state)
    }
}
