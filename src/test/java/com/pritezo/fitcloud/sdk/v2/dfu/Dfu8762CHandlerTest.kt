/*
 * Runs Dfu8762CHandler.startDfu twice with the same 10,000-byte zero-filled firmware file and
 * device. The first run has the adapter enabled and must complete with progress values that start
 * at 0, never drop and end at 100, with a true result on the last value. The second run has the
 * adapter disabled and must fail with no values and an error message carrying the handler's
 * process error code. release() follows each run so the second run starts on its own.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothAdapter
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Dfu8762CHandlerTest {

    @Test
    fun startDfuReportsProgressAndSuccessOrTheConnectFailure() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("C0:11:22:33:44:55")
        val file = File(Files.createTempDirectory("fw").toFile(), "fw.bin").apply { writeBytes(ByteArray(10_000)) }

        shadowOf(adapter).setEnabled(true)
        val handler = Dfu8762CHandler(RuntimeEnvironment.getApplication())
        val ok = handler.startDfu(file, device, true).test().awaitDone(10, TimeUnit.SECONDS)
        handler.release()
        ok.assertComplete()
        val progress = ok.values().map { it.progress }
        assertEquals(0, progress.first())
        // Comparing with sorted() only checks that progress never decreases, so repeated values
        // pass. size > 3 requires steps between the first 0 and the last 100. The list is printed
        // if the check fails.
        assertTrue(progress.toString(), progress.size > 3 && progress == progress.sorted())
        assertEquals(100, progress.last())
        assertEquals(true, ok.values().last().result)

        // Bluetooth off: the stand-in reports STATE_CONNECT_FAILED, which ends the run with an error.
        shadowOf(adapter).setEnabled(false)
        val failed = handler.startDfu(file, device, true).test().awaitDone(10, TimeUnit.SECONDS)
        handler.release()
        // Not even the initial 0 progress may be emitted before the error.
        failed.assertNoValues()
        failed.assertError { it.message!!.contains("process error 2147483645") }
    }
}
