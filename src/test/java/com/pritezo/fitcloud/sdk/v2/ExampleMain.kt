/*
 * Runs one app session end to end against a WatchStandIn. The watch's replies are programmed
 * first; then FcSDK scans, connects with bind, reads device info and battery, writes and reads
 * back alarms, sends a notification and syncs a day of steps, printing each result. Replies are
 * keyed by the request's (cmd, key), so they must be in place before the app sends. The alarm and
 * notification steps instead wait for what the watch received and build their answer from it.
 */
package com.pritezo.fitcloud.sdk.v2

import com.pritezo.fitcloud.sdk.connector.FcConnectorState
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.standin.WatchStandIn
import com.pritezo.fitcloud.sdk.standin.WatchTransport
import com.pritezo.fitcloud.sdk.v2.features.FcBuiltInFeatures
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * The README's example: an app's session with a watch, the watch being the stand-in of stubs/test.
 * Run it with `mvn -B -q test -Dtest=ExampleMain` (not named *Test, so `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class ExampleMain {

    @Test
    fun main() {
        // ---- the watch's part: it advertises and answers with what its user programs ----
        WatchStandIn.switchPhoneBluetooth(true)
        val watch = WatchStandIn("C0:11:22:33:44:55", "H1234", FcSDK.COMPANY_ID_1)
        val transport = WatchTransport(watch)
        // Narrows the ints to bytes, as FcProtocolPacket takes them.
        fun packet(cmd: Int, key: Int, data: ByteArray? = null) = FcProtocolPacket(cmd.toByte(), key.toByte(), data)
        transport.answer(3, 0x11, packet(3, 0x12, byteArrayOf(0)))                // bind: accepted
        // A 38-byte array, zero except for two copied runs at offsets 0 and 24; its length matches
        // the 38 sent before it in the config reply.
        val deviceInfo = ByteArray(38).also { "0102030405FF".hex().copyInto(it); "00010203".hex().copyInto(it, 24) }
        transport.answer(2, 0x20, packet(2, 0x21, byteArrayOf(0x11, 38) + deviceInfo)) // config: device info
        transport.answer(2, 0x1B, packet(2, 0x1C, byteArrayOf(0, 85, 85)))          // battery: 85 %, not charging
        // A day of steps (2024-03-10, time 60D40000): 288 five-minute items of [steps, metres, calories]
        // (u16 each), 60 steps in each slot from 07:00 to 22:00, sent in pieces of 240 bytes.
        val day = "60D40000 0120 0000".hex() + (0 until 288).flatMap { i ->
            val steps = if (i in 84 until 264) 60 else 0
            // Each value is written high byte first, so a busy slot of 60 steps, 42 and 2400
            // becomes 00 3C, 00 2A, 09 60. Slots 84 to 263 span 84 × 5 min = 07:00 to 264 × 5 min
            // = 22:00.
            listOf(steps, steps * 7 / 10, steps * 40).flatMap { listOf((it shr 8).toByte(), it.toByte()) }
        }
        // 8 + 288 × 6 = 1736 bytes make seven pieces of 240 and one of 56.
        val pieces = day.toList().chunked(240).map { packet(5, 0x30, it.toByteArray()) }
        // int4(1736) is 00 00 06 C8.
        transport.answer(5, 0x05, packet(5, 0x06, int4(day.size)))                  // bytes to sync
        // The sync request is answered with a start packet, the pieces, then an end packet
        // repeating the size.
        transport.answer(5, 0x01, packet(5, 0x07), *pieces.toTypedArray(), packet(5, 0x08, int4(day.size)))
        transport.answer(5, 0x21, packet(5, 0x22, ByteArray(30)))                     // today's totals
        watch.advertise()

        // ---- the app's part ----
        val sdk = FcSDK.Builder(RuntimeEnvironment.getApplication()).setBuiltInFeatures(FcBuiltInFeatures()).build()
        val found = sdk.scanner.scan().timeout(10, TimeUnit.SECONDS).blockingFirst()
        println("found ${found.name} at ${found.device.macAddress}")

        val connector = sdk.connector
        connector.connect(found.device, "user-1", true, true, 30, 175f, 70f)
        connector.observerConnectorState().filter { it == FcConnectorState.CONNECTED }
            .timeout(10, TimeUnit.SECONDS).blockingFirst()
        val info = connector.configFeature().deviceInfo
        println("connected: bound=${connector.isBindOrLogin}, project ${info.project}, app ${info.app}")
        // Masking with 0xFF keeps bytes of 0x80 and above printing as two hex digits.
        println("the watch received: " + transport.packets.joinToString { "%02X/%02X".format(it.cmdId and 0xFF, it.keyId and 0xFF) })

        val battery = connector.settingsFeature().requestBattery().blockingGet()
        println("battery: ${battery.percentage} %, charging ${battery.isCharging}")

        val alarms = listOf(FcAlarm(0).apply { hour = 7; minute = 30; repeat = 0x1F },
            FcAlarm(1).apply { hour = 9; isEnabled = false; repeat = 0x60 })
        connector.settingsFeature().setAlarms(alarms).blockingAwait()
        // Waits for the alarms the app wrote and answers the read request with that same payload,
        // so requestAlarms returns what setAlarms sent.
        val stored = transport.await(2, 0x02)                                          // the watch keeps them
        transport.answer(2, 0x03, packet(2, 0x04, stored.keyData))
        connector.settingsFeature().requestAlarms().blockingGet().forEach {
            println("alarm ${it.id}: %02d:%02d repeat 0x%02X enabled ${it.isEnabled}".format(it.hour, it.minute, it.repeat))
        }

        connector.messageFeature().sendNotification(FcNotificationType.WECHAT, "Anna", "Lunch at one?").blockingAwait()
        // The notification type is used directly as the packet's key.
        val note = transport.await(4, FcNotificationType.WECHAT)
        println("notification: the watch got %02X/%02X, %d bytes".format(note.cmdId, note.keyId, note.keyData?.size ?: 0))

        // Only items of type 1 are step data. On the first one the sync request is reprogrammed
        // with a zero size, so a later request ends the sync.
        connector.dataFeature().syncData()
            .doOnNext { if (it.type == 1) transport.answer(5, 0x01, packet(5, 0x07), packet(5, 0x08, int4(0))) } // no more records
            .filter { it.type == 1 }.blockingIterable().forEach { sync ->
                val steps = sync.toStep()!!
                // The payload built above holds 180 busy slots, 180 × 60 = 10800 steps in total.
                println("steps: ${steps.size} items from %tF %<tR, %d steps, %.2f km, %.1f kcal".format(
                    steps.first().timestamp, steps.sumOf { it.step }, steps.sumOf { it.distance.toDouble() }, steps.sumOf { it.calories.toDouble() }))
            }
        sdk.connector.close()
    }

    private fun String.hex() = replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Four bytes, high byte first.
     */
    private fun int4(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /** The first packet (cmd, key) the watch received, waiting for it to arrive. */
    private fun WatchTransport.await(cmd: Int, key: Int): FcProtocolPacket {
        // 100 polls 20 ms apart allow about 2 s before error ends the run.
        repeat(100) {
            packets.firstOrNull { it.cmdId == cmd.toByte().toInt() && it.keyId == key.toByte().toInt() }?.let { return it }
            Thread.sleep(20)
        }
        error("the watch got no %02X/%02X".format(cmd, key))
    }
}
