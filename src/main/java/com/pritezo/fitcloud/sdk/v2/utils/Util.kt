/*
 * Collects stateless helpers used across the SDK. It covers detecting Simplified Chinese locales,
 * naming cache files by timestamp, detecting GIFs, and scaling bitmaps the way ImageView scale
 * types do. It also run-length encodes byte ranges. Bitmap scaling and size prediction share
 * createScaleMatrix, so a predicted size matches the scale that scaleBitmap would apply.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Stack

object Util {

    fun isZhrCN(locale: Locale): Boolean {
        if (locale.language == Locale.CHINESE.language) {
            val localeString = locale.toString()
            // toString carries the script, as in zh_CN_#Hans. Script wins over country, so a Hant
            // locale returns false even with country CN.
            if (localeString.contains("Hans", true)) {
                return true
            } else if (localeString.contains("Hant", true)) {
                return false
            } else {
                // With no script, a bare zh or zh_CN counts as Simplified, while zh_TW does not.
                val country = locale.country
                return country.isNullOrEmpty() || country.uppercase(Locale.US) == "CN"
            }
        }
        return false
    }

    /**
     * Generate a bin file for cache by timestamp
     */
    fun generateCacheBinFile(context: Context): File? {
        val dir = getExternalCacheDir(context)
        // The name is "_" plus the date and time down to milliseconds, plus ".bin". Two calls
        // within the same millisecond give the same name.
        return if (dir == null) null else File(dir, formatTimestamp() + ".bin")
    }

    fun isGif(context: Context, uri: Uri): Boolean {
        val mimeType = context.contentResolver.getType(uri)
        // A null MIME type, for example from an unknown URI, counts as not a GIF.
        return mimeType != null && mimeType.startsWith("image/gif")
    }

    fun scaleBitmap(
        bitmap: Bitmap, scaleType: ImageView.ScaleType,
        dstWidth: Int, dstHeight: Int
    ): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // Passing true enables filtering when the matrix resamples the bitmap.
        return Bitmap.createBitmap(
            bitmap, 0, 0, w, h,
            createScaleMatrix(w, h, scaleType, dstWidth, dstHeight),
            true
        )
    }

    /**
     * Default scale type is same with ImageView
     */
    fun getScaledBitmapSize(
        srcWidth: Int, srcHeight: Int, scaleType: ImageView.ScaleType,
        dstWidth: Int, dstHeight: Int
    ): Pair<Int, Int> {
        val matrix = createScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight)
        val matrixArray = FloatArray(9) { 0F }
        matrix.getValues(matrixArray)
        // Only the scale entries are read and translation is ignored. For example, 200x100 with
        // FIT_CENTER into 100x100 gives s = 0.5, which yields 100x50.
        val scaleX: Float = matrixArray[Matrix.MSCALE_X]
        val scaledWidth = (srcWidth * scaleX).toInt()
        matrix.getValues(matrixArray)
        val scaleY: Float = matrixArray[Matrix.MSCALE_Y]
        val scaledHeight = (srcHeight * scaleY).toInt()
        return Pair(scaledWidth, scaledHeight)
    }

    private fun createScaleMatrix(
        width: Int, height: Int, scaleType: ImageView.ScaleType,
        dstWidth: Int, dstHeight: Int
    ): Matrix {
        val matrix = Matrix()
        // These are the per-axis ratios from source to destination. The uniform modes choose one
        // of them so the aspect ratio is kept.
        val sx = dstWidth / width.toFloat()
        val sy = dstHeight / height.toFloat()
        when (scaleType) {
            ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY -> {
                matrix.setScale(sx, sy)
            }
            // Neither mode adds a translation, so content stays at the origin.
            ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_END -> {
                val s = sx.coerceAtMost(sy)
                matrix.setScale(s, s)
            }
            ImageView.ScaleType.FIT_CENTER -> {
                val s = sx.coerceAtMost(sy)
                matrix.setScale(s, s)
                val dx = (dstWidth - width * s) / 2.0f
                val dy = (dstHeight - height * s) / 2.0f
                matrix.postTranslate(dx, dy)
            }
            ImageView.ScaleType.CENTER -> {
                // CENTER has no scale, so getScaledBitmapSize returns the source size for it.
                matrix.setTranslate((dstWidth - width) / 2.0f, (dstHeight - height) / 2.0f)
            }
            ImageView.ScaleType.CENTER_CROP -> {
                // Taking the larger ratio makes the image cover the destination, so one axis
                // overflows and is cropped by the negative offset.
                val s = sx.coerceAtLeast(sy)
                matrix.setScale(s, s)
                val dx = (dstWidth - width * s) / 2.0f
                val dy = (dstHeight - height * s) / 2.0f
                matrix.postTranslate(dx, dy)
            }
            ImageView.ScaleType.CENTER_INSIDE -> {
                // The extra cap at 1 prevents upscaling. For example, a 50x50 source in 100x100
                // keeps s = 1 and is shifted by 25 on each axis.
                val s = sx.coerceAtMost(sy).coerceAtMost(1.0f)
                matrix.setScale(s, s)
                val dx = (dstWidth - width * s) / 2.0f
                val dy = (dstHeight - height * s) / 2.0f
                matrix.postTranslate(dx, dy)//Only after scaling can the correct translate value be obtained!
            }
        }
        return matrix
    }


    /**
     * Encodes input[offset, offset + length) as pairs of (count, unsigned value). Each run is
     * capped at compressLimit. length must be at least 1. For example, [5,5,5,7] with limit 2
     * gives [2,5,1,5,1,7].
     */
    fun mRLECompressByteArray(input: ByteArray, offset: Int, length: Int, compressLimit: Int): IntArray {
        val list = Stack<Int>()//Store data as count, value pairs
        var count = 1
        for (i in offset + 1 until offset + length) {
            if (input[i] == input[i - 1] && count < compressLimit) {//Accumulate identical data
                count++
            } else {
                list.push(count)
                list.push(input[i - 1].toInt() and 0xFF)
                count = 1
            }
        }
        //The last occurrence or the array has only one element
        list.push(count)
        // This flushes the last run, which the loop never pushes. It also handles the
        // single-element case.
        list.push(input[offset + length - 1].toInt() and 0xFF)

        //Turn the array backwards
        val arr = IntArray(list.size)
        // Popping fills the array from the end, so the pairs come out in their original order.
        for (i in arr.indices.reversed()) {
            arr[i] = list.pop()
        }
        return arr
    }


    private fun getExternalCacheDir(context: Context): File? {
        // Only the first external cache dir is used, and that entry can be null when storage is
        // unavailable.
        val path = ContextCompat.getExternalCacheDirs(context).firstOrNull() ?: return null
        if (!path.exists() && !path.mkdirs()) {
            return null
        }
        return path
    }

    private fun formatTimestamp(): String {
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        return SimpleDateFormat("_yyyyMMdd_HHmmssSSS", Locale.US).format(Date(System.currentTimeMillis()))
    }

}
