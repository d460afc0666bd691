/*
 * Packs a boot animation and an optional shutdown animation into one binary logo file, then hands
 * that file to DfuFileHelper to build the final output. The constructor settles which URIs to use.
 * execute parses each image through PaletteParser into per-frame palettes and color indexes.
 * Through one RandomAccessFile it writes a frame index table, then each frame's RGB565 palette and
 * RLE-compressed rows, then an end marker. The 32-byte header is written last, because it holds
 * offsets known only after every frame is placed. One 65536-byte scratch array is reused for every
 * record, so each write must finish before the array is refilled.
 */
package com.pritezo.fitcloud.sdk.v2.utils.logo

import android.content.Context
import android.net.Uri
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.Util
import com.pritezo.fitcloud.sdk.v2.utils.palette.ImageData
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteData
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteParser
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlin.math.min
import timber.log.Timber

class LogoWriter(
    val context: Context,
    val shape: FcShape,
    bootLogoUri: Uri?,
    shutdownLogoUri: Uri?,
    private val outputFile: File?,
) {

    private val bootLogoUri: Uri
    private val shutdownLogoUri: Uri?

    init {
        if (bootLogoUri == null && shutdownLogoUri == null) {
            throw IllegalArgumentException("bootLogoUri and shutdownLogoUri set at least one")
        }
        // A lone shutdown URI moves into the boot slot, so bootLogoUri is never null after this
        // line.
        this.bootLogoUri = bootLogoUri ?: shutdownLogoUri!!
        // When both URIs are equal, the shutdown animation is dropped so the image is not written
        // twice, and the header then reports zero shutdown frames.
        this.shutdownLogoUri = if (this.bootLogoUri == shutdownLogoUri) {
            null
        } else shutdownLogoUri
    }

    /**
     * Returns the file built by DfuFileHelper. cancelSignal is only passed on to that call.
     */
    @Throws(IOException::class, CancellationException::class)
    fun execute(cancelSignal: Disposable?): File {

        val logoBinFile = Util.generateCacheBinFile(context)
        if (logoBinFile == null) {
            throw IOException("create temp file fail")
        }
        // RandomAccessFile in "rw" mode does not truncate, so a stale file is deleted here;
        // otherwise old bytes could remain past the new end marker.
        if (logoBinFile.exists() && !logoBinFile.delete()) {
            throw IOException("create temp file fail")
        }

        val bootImage: ImageData
        val shutdownImage: ImageData?
        val totalFrameCount: Int
        val frameDelay: Int

        try {
            bootImage = PaletteParser.parse(context, bootLogoUri, shape)
            Timber.tag(TAG).i("开机logo, width:%d height:%d frameCount:%d frameDelay:%d", bootImage.width, bootImage.height, bootImage.frameCount, bootImage.frameDelay)
            shutdownImage = shutdownLogoUri?.let { PaletteParser.parse(context, it, shape) }
            if (shutdownImage != null) {
                Timber.tag(TAG).i("关机logo, width:%d height:%d frameCount:%d frameDelay:%d", shutdownImage.width, shutdownImage.height, shutdownImage.frameCount, shutdownImage.frameDelay)
            }
            // Boot frames come first and shutdown frames follow, so the index table has one entry
            // per frame of both images.
            totalFrameCount = shutdownImage?.let { bootImage.frameCount + it.frameCount } ?: bootImage.frameCount
            // A single-frame image does not decide the delay, and otherwise the shorter delay
            // wins. Example: boot 3 frames at 100 with shutdown 1 frame at 40 gives 100, while 2
            // frames at 100 with 4 frames at 60 gives 60.
            frameDelay = if (shutdownImage == null) {
                bootImage.frameDelay
            } else {
                if (bootImage.frameCount == 1) {
                    shutdownImage.frameDelay
                } else if (shutdownImage.frameCount == 1) {
                    bootImage.frameDelay
                } else {
                    min(bootImage.frameDelay, shutdownImage.frameDelay)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and rethrown unchanged, so callers see the parser's own exception.
            Timber.tag(TAG).w(e)
            throw e
        }

        // Each index entry is 12 bytes, and image data starts right after the table. With 2 frames
        // this is 32 + 24 = 56, which is always a multiple of 4.
        val imageDataOffset = (32 + 12 * totalFrameCount).toLong() // 文件头+索引表
        // Walks forward frame by frame and finally holds the end marker's offset.
        var fileOffset = imageDataOffset
        // Shared scratch buffer for index entries, palettes, compressed rows, row pointers and the
        // header. A palette or one compressed row must fit in it.
        val temp = ByteArray(65536)
        try {
            RandomAccessFile(logoBinFile, "rw").use { writer ->

                for (i in 0 until totalFrameCount) {

                    val width: Int
                    val height: Int
                    val paletteData: PaletteData

                    // Boot frames take the first indexes. Shutdown frames follow, indexed from
                    // bootImage.frameCount.
                    if (i < bootImage.frameCount) {
                        width = bootImage.width
                        height = bootImage.height
                        paletteData = bootImage.palettes[i]
                    } else {
                        // Only reached when i is at least bootImage.frameCount, which requires a
                        // shutdown image.
                        val shutdown = shutdownImage!!
                        width = shutdown.width
                        height = shutdown.height
                        paletteData = shutdown.palettes[i - bootImage.frameCount]
                    }

                    // 写入图片信息
                    //图片序号
                    temp[0] = (i and 0xff).toByte()
                    temp[1] = (i shr 8 and 0xff).toByte()
                    //命令
                    temp[2] = 0x08.toByte()
                    temp[3] = 0x03.toByte()
                    //图片宽度
                    temp[4] = (width and 0xff).toByte()
                    temp[5] = (width shr 8 and 0xff).toByte()
                    //图片高度
                    temp[6] = (height and 0xff).toByte()
                    temp[7] = (height shr 8 and 0xff).toByte()
                    //图片偏移地址
                    temp[8] = (fileOffset and 0xff).toByte()
                    temp[9] = (fileOffset shr 8 and 0xff).toByte()
                    temp[10] = (fileOffset shr 16 and 0xff).toByte()
                    temp[11] = (fileOffset shr 24 and 0xff).toByte()
                    // Entry i lands at 32 + 12 * i, so entry 1 is at 44. Its fields are
                    // little-endian: 2-byte frame number, fixed bytes 0x08 0x03, 2-byte width,
                    // 2-byte height, and the 4-byte offset of this frame's row pointer table.
                    writer.seek((32 + 12 * i).toLong())
                    writer.write(temp, 0, 12)
                    Timber.tag(TAG).i("写入图片 %d 索引信息->%s", i, BytesUtil.bytes2HexStr(temp, 0, 12))

                    // A frame starts with height + 1 four-byte row pointers, and the palette
                    // follows them. For height 10 at offset 56, the palette starts at 100.
                    var lineAddressOffset = fileOffset + (height + 1) * 4 // 跳过图片数据每行指针表
                    writer.seek(lineAddressOffset)
                    // writePalette returns 4 bytes plus 2 per color, so 256 colors move 100 to
                    // 616.
                    lineAddressOffset += writePalette(writer, temp, paletteData.palette) // 跳过调色板（Palette）信息

                    // 图像逐行数据的偏移地址信息（4个字节，4 * (height + 1）字节，
                    // 每行（像素）数据压缩后数据的偏移地址。
                    // 每个图像的最后一行位图像数据的结束偏移地址）
                    lineAddressOffset += ((4 - (lineAddressOffset % 4)) % 4) // 需要4字节对齐
                    // Row data starts on a 4-byte boundary: an offset of 102 becomes 104, and the
                    // padding bytes are skipped rather than written.
                    var lineAddress = lineAddressOffset
                    // Runs height + 1 times. Entries 0 to height - 1 point at each row's data, and
                    // the extra entry at index height holds the aligned end of the last row.
                    for (index in 0..height) {
                        //行偏移
                        temp[0] = (lineAddress and 0xff).toByte()
                        temp[1] = (lineAddress shr 8 and 0xff).toByte()
                        temp[2] = (lineAddress shr 16 and 0xff).toByte()
                        temp[3] = (lineAddress shr 24 and 0xff).toByte()
                        // Pointers go back into the table at the frame start while row data goes
                        // to lineAddress, so the file position jumps between the two on every row.
                        writer.seek(fileOffset + index * 4)
                        writer.write(temp, 0, 4)
                        Timber.tag(TAG).i("写入图片数据第 %d 行 索引地址->%s", index, BytesUtil.bytes2HexStr(temp, 0, 4))
                        if (index != height) {
                            writer.seek(lineAddress)
                            // Row index covers the width bytes of colorIndexes starting at index *
                            // width. The returned size advances lineAddress, which is then padded
                            // to 4 bytes.
                            val count = writeImageData(writer, temp, paletteData.colorIndexes, index * width, width)
                            lineAddress += count
                            // need 4 bytes align
                            lineAddress += ((4 - (lineAddress % 4)) % 4)
                        }
                    }
                    // The next frame, or the end marker, begins at the aligned end of this frame's
                    // last row.
                    fileOffset = lineAddress
                }

                // write file end sign
                // 写入文件结束标志
                //文件结束标志“TBUI”（0X54 0X42 0X55 0X49）
                temp[0] = 0x54.toByte()
                temp[1] = 0x42.toByte()
                temp[2] = 0x55.toByte()
                temp[3] = 0x49.toByte()
                // The end marker follows the last frame, and its offset goes into header bytes 12
                // to 15.
                writer.seek(fileOffset)
                writer.write(temp, 0, 4)
                Timber.tag(TAG).i("写入文件尾->%s", BytesUtil.bytes2HexStr(temp, 0, 4))

                // write file header
                // 写入文件头
                //固定为1
                temp[4] = 0x01.toByte()
                // Header bytes 0 to 3 are not set here, so they keep the end-marker bytes still in
                // temp, and the header begins with the same four bytes.
                temp[5] = 0x00.toByte()
                temp[6] = 0x00.toByte()
                temp[7] = 0x00.toByte()
                //保留
                temp[8] = 0x00.toByte()
                temp[9] = 0x00.toByte()
                temp[10] = 0x00.toByte()
                temp[11] = 0x00.toByte()
                //文件尾地址
                temp[12] = (fileOffset and 0xff).toByte()
                temp[13] = (fileOffset shr 8 and 0xff).toByte()
                temp[14] = (fileOffset shr 16 and 0xff).toByte()
                temp[15] = (fileOffset shr 24 and 0xff).toByte()
                //图片信息索引表首地址（固定为0X00000020，32个字节）
                temp[16] = 0x20.toByte()
                // Matches the 32 used when seeking to each index entry.
                temp[17] = 0x00.toByte()
                temp[18] = 0x00.toByte()
                temp[19] = 0x00.toByte()
                //开机动画图片数量
                temp[20] = bootImage.frameCount.toByte()
                //关机动画图片数量
                temp[21] = if (shutdownImage != null) shutdownImage.frameCount.toByte() else 0.toByte()
                //延时时间
                val delay = frameDelay / 20
                // Divided by 20 and floored at 1, so 100 becomes 5 and 10 becomes 1. This value
                // and the frame counts in bytes 20 and 21 are single bytes.
                temp[22] = delay.coerceAtLeast(1).toByte()

                //保留字节
                temp[23] = 0
                //图片数据起始地址
                temp[24] = (imageDataOffset and 0xff).toByte()
                temp[25] = (imageDataOffset shr 8 and 0xff).toByte()
                temp[26] = (imageDataOffset shr 16 and 0xff).toByte()
                temp[27] = (imageDataOffset shr 24 and 0xff).toByte()
                //保留
                temp[28] = 0x00.toByte()
                temp[29] = 0x00.toByte()
                temp[30] = 0x00.toByte()
                temp[31] = 0x00.toByte()
                // The header goes last at offset 0 because it needs the final fileOffset.
                writer.seek(0)
                writer.write(temp, 0, 32)
                Timber.tag(TAG).i("写入文件头->%s", BytesUtil.bytes2HexStr(temp, 0, 32))
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e)
            throw e
        }

        // create file
        return try {
            DfuFileHelper.createLogoDfuFile(context, logoBinFile, outputFile, cancelSignal)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e)
            throw e
        }
    }

    /**
     * Writes a 2-byte little-endian color count, two zero bytes, then each color packed to RGB565,
     * high byte first. Red is read from bits 16 to 23, green from 8 to 15 and blue from 0 to 7.
     * Example: 0xFF8040 gives high 0xF8 | 0x04 = 0xFC and low 0x08 | 0x00 = 0x08. Returns the byte
     * count so the caller can advance its offset.
     */
    private fun writePalette(writer: RandomAccessFile, temp: ByteArray, palette: IntArray): Long {
        var index = 0
        // 256 color
        temp[index++] = palette.size.and(0xff).toByte()
        temp[index++] = palette.size.shr(8).and(0xff).toByte()
        // { 0x00, 0x00 }
        temp[index++] = 0x00.toByte()
        temp[index++] = 0x00.toByte()

        for (i in palette.indices) {
            val color = palette[i]

            val blue = color.and(0xff)
            val green = color.shr(8).and(0xff)
            val red = color.shr(16).and(0xff)

            // These infix calls evaluate left to right: (red and 0xf8) or ((green and 0xff) shr
            // 5), giving five red bits and the top three green bits.
            val high = red and 0xf8 or (green and 0xff shr 5)
            // Takes green bits 2 to 4, moved to bits 5 to 7, plus the top five blue bits.
            val low = blue and 0xff shr 3 or (green shl 3 and 0xe0)

            temp[i * 2 + 4] = high.toByte()
            temp[i * 2 + 5] = low.toByte()
        }
        val length = 4 + palette.size * 2
        writer.write(temp, 0, length)
        Timber.tag(TAG).i("写入调色板数据->%s", BytesUtil.bytes2HexStr(temp, 0, length))
        return length.toLong()
    }

    /**
     * Compresses the length pixels starting at offset, writes them at the current file position
     * and returns the written byte count.
     */
    private fun writeImageData(writer: RandomAccessFile, temp: ByteArray, colorIndexes: ByteArray, offset: Int, length: Int): Long {
        // compressRle reads runs in pairs of pixel count and color index.
        val runs = Util.mRLECompressByteArray(colorIndexes, offset, length, MAX_RUN_LENGTH)
        val compressedLength = compressRle(temp, runs)
        writer.write(temp, 0, compressedLength)
        Timber.tag(TAG).i("图片数据压缩前->%s", runs.contentToString())
        Timber.tag(TAG).i("写入图片数据->%s", BytesUtil.bytes2HexStr(temp, 0, compressedLength))
        Timber.tag(TAG).i("图片数据，压缩前：%d，压缩后:%d", runs.size, compressedLength)
        return compressedLength.toLong()
    }

    /**
     * A run of 10 or more pixels becomes 3 bytes: the count OR 0xF000 in little-endian, then the
     * color index. Shorter runs are merged into a literal item: a 2-byte count with its top bits
     * zero, then one index byte per pixel. Example: runs [3,5, 12,7, 2,1] give 03 00 05 05 05, 0C
     * F0 07, 02 00 01 01, for 12 bytes. Returns the total length.
     */
    private fun compressRle(output: ByteArray, runs: IntArray): Int {
        var position = 0
        var accCount = 0
        // Header position of the literal item being filled. Its count is rewritten after every
        // merged run.
        var itemHeaderPosition = 0
        for (i in 0 until runs.size / 2) {
            val pixCount = runs[i * 2]
            val isCompress = pixCount >= 10
            val colorIndex: Byte = runs[i * 2 + 1].toByte()
            if (isCompress) {
                //[命令类型+压缩像素个数(2个字节)]+[颜色索引(1字节)]
                //重复的颜色，需要压缩
                val length = pixCount or 0xF000
                output[position++] = (length and 0xFF).toByte()
                output[position++] = (length shr 8 and 0xFF).toByte()
                output[position++] = colorIndex
                // Resetting here forces the next short run to open a fresh literal item after a
                // repeated run.
                accCount = 0
                itemHeaderPosition = position
            } else {
                //[命令类型+像素个数(2个字节)] + [颜色索引数据...（一个像素占用1个字节）]
                if (pixCount + accCount > MAX_RUN_LENGTH) {
                    // now result item full
                    accCount = 0
                    // Keeps a literal count at or below MAX_RUN_LENGTH; a run that would exceed it
                    // opens a new item at the current position.
                    itemHeaderPosition = position
                }
                // 判断是否需要新增一个数据块
                if (accCount == 0) {
                    // Reserves the 2 header bytes of a new literal item, which are filled just
                    // below.
                    position += 2
                }

                accCount += pixCount
                //数据最高位是0，表示无压缩
                output[itemHeaderPosition] = (accCount and 0xFF).toByte()
                output[itemHeaderPosition + 1] = (accCount shr 8 and 0xFF).toByte()

                for (n in 0 until pixCount) {
                    output[position++] = colorIndex
                }
            }
        }
        return position
    }


    companion object {
        const val TAG = "Fc#LogoWriter"

        /**
         * 4095 is the largest count that fits in 12 bits, below the 0xF000 flag of a repeated run.
         */
        const val MAX_RUN_LENGTH = 4095
    }

}
