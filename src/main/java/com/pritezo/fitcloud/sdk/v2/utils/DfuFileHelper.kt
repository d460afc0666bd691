/*
 * Builds DFU image files by first copying the header.bin asset into the output and then appending
 * one or more source streams. It then patches length and type fields at fixed offsets and finishes
 * with a header CRC update. The logo and EPO builders follow the same order: prepare a fresh
 * output file, merge, check for cancellation, write headers. Cancellation is signalled through a
 * Disposable that is polled; nothing here disposes it.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.net.Uri
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import timber.log.Timber

object DfuFileHelper {

    private const val COPY_BUFFER_SIZE = 4096

    /**
     * 合并 header.bin + multi part 文件，返回不含 header.bin 的长度
     */
    @Throws(IOException::class)
    fun mergeHeaderFile(
        context: Context, sourceUris: List<Uri>, outputFile: File, cancelSignal: Disposable? = null
    ): Long {
        // headerLength is only logged. The returned length counts source bytes alone, so the
        // header patch can work from data size.
        var headerLength = 0L
        var fileLength = 0L
        // One buffer is shared by the header copy and every source copy, because each copy loop
        // finishes before the next one starts.
        FileOutputStream(outputFile).use { out ->
            val buffer = ByteArray(COPY_BUFFER_SIZE)
            //1. First copy header.bin inside assets into the output
            context.assets.open("header.bin").use {
                var length: Int
                while (it.read(buffer).also { length = it } != -1) {
                    headerLength += length
                    out.write(buffer, 0, length)
                }
                Timber.i("merge header.bin length:$headerLength")
            }
            //2. Multi parts cat
            for (uri in sourceUris) {
                // Cancellation is checked only between sources. A cancelled merge leaves a partial
                // file and still returns the bytes copied so far.
                if (cancelSignal != null && cancelSignal.isDisposed) {
                    Timber.i("merge canceled")
                    break
                }
                // If openInputStream returns null, the method throws an IOException with no
                // message.
                context.contentResolver.openInputStream(uri)?.use {
                    var length: Int
                    while (it.read(buffer).also { length = it } != -1) {
                        fileLength += length
                        out.write(buffer, 0, length)
                    }
                } ?: throw IOException()
            }
            out.flush()
        }
        Timber.i("merge files length:$fileLength")
        return fileLength
    }

    @Throws(IOException::class, CancellationException::class)
    fun createLogoDfuFile(
        context: Context,
        logoFile: File,
        outputFile: File? = null,
        cancelSignal: Disposable? = null
    ): File {
        // The output comes from the caller or from a new cache file. Any existing file is deleted
        // so the merge writes into a fresh file. A failed create or delete raises an IOException.
        val result = (outputFile ?: Util.generateCacheBinFile(context) ?: throw IOException("create result file fail"))
            .apply { if (exists()) if (!delete()) throw IOException("create result file fail") }
        val fileLength = mergeHeaderFile(
            context, listOf(Uri.fromFile(logoFile)), result, cancelSignal
        )
        // The merge itself only stops early. Turning a cancellation into a CancellationException
        // happens here, before any header bytes are written.
        if (cancelSignal != null && cancelSignal.isDisposed) {
            throw CancellationException()
        }
        // The type bytes are stored low byte first, so 0x27bf is written as 0xbf, 0x27.
        val bytesOfOtaFileType = byteArrayOf(
            0xbf.toByte(),
            0x27.toByte()
        )//0x27bf
        writeOtaHeaders(result, fileLength, bytesOfOtaFileType)
        return result
    }

    @Throws(IOException::class, CancellationException::class)
    fun createEpoDfuFile(
        context: Context,
        epoUris: List<Uri>,
        outputFile: File? = null,
        cancelSignal: Disposable? = null
    ): File {
        val result = (outputFile ?: Util.generateCacheBinFile(context) ?: throw IOException("create result file fail"))
            .apply { if (exists()) if (!delete()) throw IOException("create result file fail") }
        val fileLength = mergeHeaderFile(context, epoUris, result, cancelSignal)
        if (cancelSignal != null && cancelSignal.isDisposed) {
            throw CancellationException()
        }
        // These bytes go through the same header writes as the logo type, but with a different
        // type value.
        val bytesOfOtaFileType = byteArrayOf(
            0xe9.toByte(),
            0x27.toByte()
        )//0x27e9
        writeOtaHeaders(result, fileLength, bytesOfOtaFileType)
        return result
    }

    private fun writeOtaHeaders(
        file: File, dataLength: Long, bytesOfOtaFileType: ByteArray
    ) {
        //1。 Image size+Header size File size=Image size+Header size
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(50)
            // The same value, dataLength + 1024, goes to offsets 50 and 66. For example, 3000 data
            // bytes are recorded as 4024.
            var bytes = BytesUtil.int2Bytes((dataLength + 1024).toInt(), false)
            raf.write(bytes)
            raf.seek(66)
            raf.write(bytes)
            Timber.i("Write OTA header length:%s", BytesUtil.bytes2HexStr(bytes))
            //2。Image type, write two bytes
            raf.seek(61)
            raf.write(bytesOfOtaFileType)
            raf.seek(516)
            raf.write(bytesOfOtaFileType)
            //3. MP header length information updated to the actual size of the data file
            bytes = BytesUtil.int2Bytes(dataLength.toInt(), false)
            raf.seek(520)
            raf.write(bytes)
            Timber.i("Write MP header length:%s", BytesUtil.bytes2HexStr(bytes))
            //4. Header CRC16 is updated
            DialWriter.check_crc16(raf)
        }
    }
}
