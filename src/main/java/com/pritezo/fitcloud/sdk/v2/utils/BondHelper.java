/*
 * Bonds and unbonds Bluetooth devices by reflection: bonding calls the createBond(int) overload
 * with BR/EDR transport and falls back to the public createBond() on any exception, while
 * unbonding has no fallback.
 */
package com.pritezo.fitcloud.sdk.v2.utils;

import android.bluetooth.BluetoothDevice;

import io.reactivex.rxjava3.annotations.NonNull;

import java.lang.reflect.Method;

import timber.log.Timber;

public class BondHelper {

    public static boolean createBond(@NonNull BluetoothDevice device) {
        try {
            Method createBond = BluetoothDevice.class.getMethod("createBond", int.class);
            return (boolean) createBond.invoke(device, BluetoothDevice.TRANSPORT_BREDR);
        } catch (Exception e) {
            Timber.w(e, "createBond %s error", device.getAddress());
        }
        //fall back
        return device.createBond();
    }

    public static boolean removeBond(@NonNull BluetoothDevice device) {
        try {
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            return (boolean) removeBond.invoke(device);
        } catch (Exception e) {
            Timber.w(e, "removeBond %s error", device.getAddress());
        }
        // Reached only when the lookup or invoke threw; the exception is already logged.
        return false;
    }
}
