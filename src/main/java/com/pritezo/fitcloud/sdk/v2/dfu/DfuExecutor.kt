/*
 * Contract for updating firmware from a file on a Bluetooth device, reporting Boolean progress
 * results as an Observable, plus releasing held resources.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothDevice

import com.pritezo.fitcloud.sdk.util.download.ProgressResult

import io.reactivex.rxjava3.core.Observable

import java.io.File

interface DfuExecutor {
    fun startDfu(
        file: File,
        device: BluetoothDevice,
        silentMode: Boolean,
    ): Observable<ProgressResult<Boolean>>

    fun release()
}
