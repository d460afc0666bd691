/*
 * Contract that turns a firmware Uri, DFU mode, DFU type and bin flag into a local File, delivered
 * as a Single.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.net.Uri

import io.reactivex.rxjava3.core.Single

import java.io.File

interface DfuFileProvider {
    fun prepareFirmware(
        dfuMode: FcDfuManager.DfuMode,
        dfuType: FcDfuManager.DfuType,
        uri: Uri,
        binFlag: Byte,
    ): Single<File>
}
