package com.pritezo.fitcloud.sdk.v2.dfu

import android.app.Application
import android.bluetooth.BluetoothDevice
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.util.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * The 6621 update path. No 6621 DFU engine is part of this build, so Availability reports it as
 * unsupported (FcDfuManager then fails with mode(4)) and startDfu fails the same way.
 */
internal class Dfu6621Handler(
    private val application: Application,
    private val logEnabled: Boolean
) : DfuExecutor {

    override fun startDfu(
        file: File,
        device: BluetoothDevice,
        silentMode: Boolean,
    ): Observable<ProgressResult<Boolean>> {
        return Observable.error(FcDfuException.mode(4))
    }

    override fun release() {
    }

    object Availability {
        fun checkSupport(): Boolean = false
    }
}
