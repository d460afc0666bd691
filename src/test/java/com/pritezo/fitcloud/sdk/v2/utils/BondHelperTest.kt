/*
 * Checks a bond round trip with Robolectric's Bluetooth shadows: a bond is created with a remote
 * device, removed, and a second removal must report failure because no bond is left.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BondHelperTest {

    @Test
    fun createsAndRemovesABondAndRefusesToRemoveAMissingOne() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Any well-formed address gives a device object here; no radio or real pairing takes part.
        val device = manager.adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(device).setCreatedBond(true) // the stack accepts the bond request

        assertTrue(BondHelper.createBond(device))
        assertEquals(BluetoothDevice.BOND_BONDED, device.bondState)
        // The bond state is checked after each call, so the helper's Boolean result and the
        // device's state must agree.
        assertTrue(BondHelper.removeBond(device))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertFalse(BondHelper.removeBond(device)) // no bond left to remove
    }
}
