/*
 * Resolves the firmware uri to a local file only when the returned Single is subscribed. Content
 * uris are copied into a file named by type, and any result with no bytes is rejected.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Gives the local file of uri: a file:// uri as it is, any other (content://) copied into
 * fileDir (the cache directory when null). The file is sent as it is, whatever the mode, type and
 * binFlag. Errors: file(1) when the copy cannot be written, file(2) when the source is missing,
 * unreadable or empty.
 */
internal class DefaultFilePrepareHandler(
    private val application: Application,
    private val fileDir: File?
) : DfuFileProvider {

    override fun prepareFirmware(
        dfuMode: FcDfuManager.DfuMode,
        dfuType: FcDfuManager.DfuType,
        uri: Uri,
        binFlag: Byte,
    ): Single<File> {
        return Single.fromCallable {
            // A file uri with no path becomes File(""), whose length is 0, so it fails with
            // file(2) below.
            val file = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path ?: "") else copy(uri, dfuType)
            if (file.length() <= 0L) throw FcDfuException.file(2, "no firmware in $uri", null)
            file
        }
    }

    private fun copy(uri: Uri, dfuType: FcDfuManager.DfuType): File {
        val input = try {
            application.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            // Failures to open, such as a missing document or denied access, are reported as
            // file(2), the same as a missing source.
            throw FcDfuException.file(2, e.message, e)
        } ?: throw FcDfuException.file(2, "cannot open $uri", null)
        // The name depends only on dfuType, so each copy replaces the previous one of the same
        // type.
        val file = File(fileDir ?: application.cacheDir, "dfu_${dfuType.name.lowercase()}.bin")
        input.use {
            try {
                // The result of mkdirs is not checked; a directory that cannot be made shows up as
                // an IOException from FileOutputStream, and so as file(1).
                file.parentFile?.mkdirs()
                FileOutputStream(file).use { out -> input.copyTo(out) }
            } catch (e: IOException) {
                throw FcDfuException.file(1, e.message, e)
            }
        }
        return file
    }
}
