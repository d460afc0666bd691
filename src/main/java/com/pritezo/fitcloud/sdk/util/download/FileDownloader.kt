/*
 * Fetches a URL into a file inside dir and reports progress as ProgressResult items. download
 * resolves the target name and skips the transfer when the file is already there; otherwise
 * transfer streams into a .tmp file, which is then renamed into place. Every failure reaches the
 * subscriber as a FileDownloadException whose code follows the exception type. Disposing stops the
 * copy loop and, for HTTP, disconnects. All work, network waits included, runs on the subscribing
 * thread.
 */
package com.pritezo.fitcloud.sdk.util.download

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads http(s):// and file:// URLs into dir, on the thread that subscribes.
 */
class FileDownloader private constructor(private val dir: File?, private val timeoutMs: Long) {

    /**
     * The name, inside dir, of the file that url is downloaded to: the MD5 of the url in hex.
     */
    fun getFileName(url: String): String {
        // The same url always maps to the same 32 lowercase hex characters, which lets a later
        // download find the earlier file; %02x prints a negative Byte as its unsigned value.
        return MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Emits the progress in percent below 100 while downloading, then exactly one item of 100
     * carrying the File, and completes. fileName is the name inside dir (null: getFileName(url)).
     * Without forceDownload a file already downloaded there is used as it is. Fails with
     * FileDownloadException.
     */
    fun download(url: String, fileName: String?, forceDownload: Boolean): Observable<ProgressResult<File>> {
        return Observable.create { emitter ->
            try {
                // A missing dir is reported through onError as a storage error, like any other
                // failure below.
                val dir = dir ?: throw FileDownloadException(FileDownloadException.ERROR_STORAGE, "no download directory")
                val target = File(dir, fileName ?: getFileName(url))
                if (forceDownload || !target.isFile) {
                    // Downloaded to a temporary file first, so target only ever holds a whole file.
                    val temp = File(dir, target.name + ".tmp")
                    transfer(url, temp, emitter)
                    // Disposed mid-transfer: returns without renaming, so target keeps whatever it
                    // held before.
                    if (emitter.isDisposed) return@create
                    // The old target is deleted first, because renameTo onto an existing file is
                    // not guaranteed to replace it.
                    if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                        throw FileDownloadException(FileDownloadException.ERROR_STORAGE, "cannot write $target")
                    }
                }
                // Also emitted when an existing file is reused, so a subscriber always gets
                // exactly one item of 100.
                emitter.onNext(ProgressResult(100, target))
                emitter.onComplete()
            } catch (e: FileDownloadException) {
                // tryOnError drops the error when the subscriber has already disposed, for example
                // after the disconnect in setCancellable.
                emitter.tryOnError(e)
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException and FileNotFoundException are IOExceptions, so they must
                // be caught before the general IOException.
                emitter.tryOnError(FileDownloadException(FileDownloadException.ERROR_TIMEOUT, e.message, e))
            } catch (e: FileNotFoundException) {
                emitter.tryOnError(FileDownloadException(FileDownloadException.ERROR_SOURCE, e.message, e))
            } catch (e: IOException) {
                emitter.tryOnError(FileDownloadException(FileDownloadException.ERROR_NETWORK, e.message, e))
            }
        }
    }

    private fun transfer(url: String, temp: File, emitter: ObservableEmitter<ProgressResult<File>>) {
        val connection = try {
            // A malformed URL or an unknown protocol throws an IOException here and counts as a
            // source error.
            URL(url).openConnection()
        } catch (e: IOException) {
            throw FileDownloadException(FileDownloadException.ERROR_SOURCE, e.message, e)
        }
        // Connect and read share one timeout; an expired one surfaces as SocketTimeoutException,
        // reported as ERROR_TIMEOUT.
        connection.connectTimeout = timeoutMs.toInt()
        connection.readTimeout = timeoutMs.toInt()
        if (connection is HttpURLConnection) {
            emitter.setCancellable { connection.disconnect() }
            // Reading responseCode opens the connection, so an unreachable host fails here with an
            // IOException, reported as ERROR_NETWORK.
            if (connection.responseCode !in 200..299) {
                throw FileDownloadException(FileDownloadException.ERROR_SOURCE, "HTTP ${connection.responseCode} $url")
            }
        }
        connection.getInputStream().use { input ->
            val output = try {
                // The result of mkdirs is ignored; a directory that cannot be made fails in
                // FileOutputStream as a storage error.
                temp.parentFile?.mkdirs()
                FileOutputStream(temp)
            } catch (e: IOException) {
                throw FileDownloadException(FileDownloadException.ERROR_STORAGE, e.message, e)
            }
            output.use {
                // contentLengthLong is -1 when the length is unknown, and progress then stays 0.
                val total = connection.contentLengthLong
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var done = 0L
                var lastProgress = -1
                while (!emitter.isDisposed) {
                    val n = input.read(buffer)
                    if (n == -1) break
                    try {
                        output.write(buffer, 0, n)
                    } catch (e: IOException) {
                        throw FileDownloadException(FileDownloadException.ERROR_STORAGE, e.message, e)
                    }
                    done += n
                    // Below 100 while downloading: the one item of 100 is the one with the File.
                    val progress = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                    // Emitted only on change, so at most 100 progress items (0 to 99) whatever the
                    // chunk count. Example: total 1000, done 995 gives 99; done 1000 gives 100,
                    // which is capped to 99.
                    if (progress != lastProgress) {
                        lastProgress = progress
                        emitter.onNext(ProgressResult(progress))
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(dir: File?, timeoutMs: Long): FileDownloader {
            return FileDownloader(dir, timeoutMs)
        }
    }
}
