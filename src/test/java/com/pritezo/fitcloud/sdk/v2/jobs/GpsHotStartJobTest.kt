/*
 * Exercises the GPS hot-start update on a watch that has the feature. The connector sends the
 * phone's location, compares the age of the watch's EPO with the server's, and downloads and
 * merges the EPO parts. It then runs them through DFU, reconnects and follows the watch's progress
 * to the end. The provider serves location and EPO info from mutable fields, so each case edits
 * those fields before starting an update. A single test walks through success, the watch's own
 * location request and every refusal in order. Each case depends on the link, the last update time
 * and the device info the previous case left.
 */
package com.pritezo.fitcloud.sdk.v2.jobs

import android.content.pm.PackageManager
import android.net.Uri
import com.pritezo.fitcloud.sdk.connector.FcConnectorState.CONNECTED
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.SdkSession
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.bytes
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.deviceInfo
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.hex
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.packet
import com.pritezo.fitcloud.sdk.v2.SdkSession.Companion.until
import com.pritezo.fitcloud.sdk.v2.exception.FcGpsHotStartException
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.features.FcGpsHotStartProvider
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo.Feature
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsEpoInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.utils.Optional
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class GpsHotStartJobTest {

    /**
     * The directory the provider hands out for the downloaded and merged EPO files.
     */
    private val dir: File = Files.createTempDirectory("epo").toFile()
    /**
     * The provider reads these fields on every request, so reassigning them changes what the next
     * update gets.
     */
    private var location: FcGpsLocationInfo? = FcGpsLocationInfo(113.5, 22.25)
    private var epo: FcGpsEpoInfo? = null

    private val provider = object : FcGpsHotStartProvider {
        override fun getLogEnabled() = true
        override fun getFileDir() = dir
        override fun requestGpsLocationInfo() = Single.fromCallable { Optional(location) }
        override fun requestGpsEpoInfo() = Single.fromCallable { Optional(epo) }
    }

    /**
     * Polls a condition while draining the main looper, where the update delivers its results.
     */
    private fun idleUntil(condition: () -> Boolean) = until(30000) { ShadowLooper.idleMainLooper(); condition() }

    @Test
    fun updatePushesLocationMergesEpoRunsDfuAndFollowsTheDevice() {
        // A fixed zone keeps the zone byte of the location packet fixed; the default is restored
        // at the end.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        val s = SdkSession(Feature.PLATFORM_8762C, Feature.GPS_HOT_START, builtIn = FcBuiltInFeatures().apply { gpsHotStartProvider = provider })
        shadowOf(s.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        s.connect()
        s.answer(1, 0x01, packet(1, 0x02, bytes(1, 7)))
        s.answer(2, 0xB0, packet(2, 0xB7, bytes(1)))
        s.answer(2, 0xAE, packet(2, 0xAF, hex("000007D0 00000E10"))) // device EPO of GPS week 2000, 3600 s
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Two parts of 48384 bytes and one of 100; the short part is used for the wrong-size
            // refusal.
            for ((path, size) in listOf("/a" to 48384, "/b" to 48384, "/short" to 100)) {
                createContext(path) { it.sendResponseHeaders(200, size.toLong()); it.responseBody.use { o -> o.write(ByteArray(size) { 7 }) } }
            }
            start()
        }
        fun uris(vararg p: String) = p.map { Uri.parse("http://127.0.0.1:${server.address.port}$it") }
        // The server's EPO time is now, newer than the device's week-2000 data, so the first
        // update has to push the EPO.
        epo = FcGpsEpoInfo(System.currentTimeMillis(), null, uris("/a", "/b"))
        val settings = s.connector.settingsFeature()
        val states = settings.observerGpsHotStartUpdateState().test()

        // Runs an update; after the DFU (state 50) and the reconnection, the watch reports [progress].
        fun update(force: Boolean, vararg progress: Int) = settings.updateGpsHotStart(force).test().also { o ->
            idleUntil { states.values().last() == 50 && s.connector.connectorState == CONNECTED }
            s.push(*progress.map { packet(2, 0xB6, bytes(it)) }.toTypedArray())
            idleUntil { o.await(20, TimeUnit.MILLISECONDS) }
        }
        // Watch progress shows as 50 plus half its value: 50 gives 75, and 0x65 = 101 gives 100 in
        // integer arithmetic; -3 then closes the run.
        update(false, 50, 0x65).assertComplete()
        assertArrayEquals(hex("14 42E30000 41B20000"), s.await(2, 0xAD)) // UTC+8, 113.5, 22.25 as floats
        assertArrayEquals(bytes(1), s.await(2, 0xB5)) // the device's EPO is older than the server's time
        s.await(2, 0xB0, 1)
        s.await(1, 0x01)
        val v = states.values()
        // The first two states are -1 and -2; the states between them and 50 only ever rise.
        assertEquals(listOf(-1, -2), v.take(2))
        assertEquals(listOf(50, 75, 100, -3), v.takeLast(4))
        assertEquals(v.subList(2, v.size - 3).sorted(), v.subList(2, v.size - 3))

        // Asked by the watch, the location goes out again.
        s.push(packet(2, 0xAC))
        assertArrayEquals(hex("14 42E30000 41B20000"), s.await(2, 0xAD, 1))

        // Refusals: a day not passed (emitted at once), the device failing, the device going silent.
        settings.updateGpsHotStart(false).test().assertError { (it as FcGpsHotStartException).errorCode == 2 }
        // 0xFF from the watch fails the update with code 7 and state -4.
        update(true, 0xFF).assertError { (it as FcGpsHotStartException).errorCode == 7 }
        assertEquals(-4, states.values().last())
        // Progress 10 shows as 55; when no further progress arrives, the update ends with code 8
        // and state -5.
        update(true, 10).assertError { (it as FcGpsHotStartException).errorCode == 8 }
        assertEquals(listOf(55, -5), states.values().takeLast(2))
        // No progress at all after the DFU: the first-progress timeout (60 s) ends it. It runs on a
        // test clock, since it is made as the update is built. Meanwhile a second update is refused.
        val clock = TestScheduler()
        // The scheduler is swapped only while the update is built, because the timeout's scheduler
        // is taken at that moment. The handler is reset straight away so nothing else picks up the
        // test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val silent = settings.updateGpsHotStart(true)
        RxJavaPlugins.setComputationSchedulerHandler(null)
        val o = silent.test()
        // Started while the silent update is pending, this update is refused; its code is compared
        // at the end.
        val updating = settings.updateGpsHotStart(true).toSingleDefault(0).onErrorReturn { (it as FcGpsHotStartException).errorCode }.blockingGet()
        // Each poll moves the test clock forward 60 s, enough to trip the first-progress timeout.
        idleUntil { clock.advanceTimeBy(60, TimeUnit.SECONDS); o.await(20, TimeUnit.MILLISECONDS) }
        o.assertError { (it as FcGpsHotStartException).errorCode == 8 }
        // Before any DFU: no location, no EPO info, an EPO part of the wrong size.
        for ((setup, code) in listOf({ location = null } to 4, { location = FcGpsLocationInfo(1.0, 2.0); epo = null } to 5,
            { epo = FcGpsEpoInfo(0, null, uris("/a", "/short")) } to 6)) {
            setup()
            settings.updateGpsHotStart(true).test().also { o -> idleUntil { o.await(20, TimeUnit.MILLISECONDS) } }
                .assertError { (it as FcGpsHotStartException).errorCode == code }
        }
        // A watch without the feature refuses with a code other than the updating one.
        s.answer(2, 0x20, packet(2, 0x21, bytes(0x11, 44) + deviceInfo(Feature.PLATFORM_8762C)))
        s.push(packet(2, 0x51))
        idleUntil { !s.connector.configFeature().deviceInfo.isSupportFeature(Feature.GPS_HOT_START) }
        val unsupported = settings.updateGpsHotStart(true).toSingleDefault(0).onErrorReturn { (it as FcGpsHotStartException).errorCode }.blockingGet()
        assertEquals(listOf(1, 9), listOf(updating, unsupported))
        server.stop(0)
        // Restores the default zone for the tests that follow.
        TimeZone.setDefault(null)
    }
}
