/*
 * Tests DataSyncFeature against a connected watch. Before any device info has been read, the
 * device counts as simulated. syncData() then fails with IllegalStateException and the state
 * observer emits only -128. After the config is read on connect, one sync sends a (5,1) request
 * for each type the device info supports, in a fixed order. It emits each type and then a final
 * type 255, and ends with states 100 and then 127. A second syncData() while one runs fails with
 * FcSyncBusyException.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcSyncBusyException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.standin.ShadowWatchDevice
import com.pritezo.fitcloud.sdk.standin.ShadowWatchGatt
import com.pritezo.fitcloud.sdk.v2.WatchConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWatchDevice::class, ShadowWatchGatt::class])
class DataSyncFeatureTest {

    private val link = WatchConnection("C0:00:00:00:04:01")
    /**
     * cacheFlags 0 keeps nothing in storage, so this config starts without device info until the
     * connection reads it.
     */
    private val config = ConfigFeatureImpl(link.connector, link.core.internalStorage, 0)
    private val sync = DataSyncFeature(link.connector, config, link.core.processVisibilityManager, false)

    @After
    fun release() {
        config.release()
        link.connector.release()
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun syncsTheSupportedTypesInOrderAndRefusesWhileBusyOrSimulated() {
        val states = sync.observerSyncState().test()
        // No device info read yet: the device is simulated.
        sync.syncData().test().assertError(IllegalStateException::class.java)
        states.assertValues(-128)
        assertFalse(sync.isSyncing())

        // Legacy features 0, 2, 6, 13, 14 and 22 (sport heart rate); not 5 (ECG).
        val info = ByteArray(38).apply { this[9] = 0x45; this[8] = 0x60; this[7] = 0x40 }
        link.transport.answer(2, 0x20, FcProtocolPacket(2, 0x21, byteArrayOf(0x11, 38) + info))
        // The feature is registered only after the simulated-device check, so its read runs on the
        // connect that follows.
        link.connector.registerPreConnectedOperation(config, null)
        link.connect()
        link.transport.answer(5, 5, FcProtocolPacket(5, 6, bytes(0, 0, 0, 20)))
        // Every (5,1) request is given the same three packets, so each synced type receives the
        // same small record.
        link.transport.answer(
            5, 1, FcProtocolPacket(5, 7, bytes(0, 0, 0, 2)), FcProtocolPacket(5, 0x30, bytes(1, 2)),
            FcProtocolPacket(5, 8, bytes(0, 0, 0, 2))
        )
        link.transport.answer(5, 0x21, FcProtocolPacket(5, 0x22, ByteArray(30)))

        val all = sync.syncData().test()
        // This call runs while the first sync is still in progress. It must fail as busy without
        // ending or disturbing the first.
        sync.syncData().test().assertError(FcSyncBusyException::class.java)

        all.await(10, TimeUnit.SECONDS)
        all.assertComplete()
        // 131, 133 and 146 are 3, 5 and 18 with the high bit 0x80 added, each sent right after its
        // base type. The same list, without 255, is the order of the first payload bytes of the
        // (5,1) requests. 255 only ends the result stream and is never requested.
        val typed = listOf(1, 2, 3, 131, 5, 133, 16, 18, 146, 19)
        assertEquals(typed + 255, all.values().map { it.type })
        assertEquals(typed, link.sent(5, 1).map { it!![0].toInt() and 0xFF })
        // 100 is the last progress value and 127 marks the end of the sync, after which
        // isSyncing() is false again.
        assertEquals(listOf(100, 127), states.values().takeLast(2))
        assertFalse(sync.isSyncing())
    }
}
