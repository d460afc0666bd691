/*
 * Turns an image at a content Uri into palette-indexed frames: parse shrinks the target shape by
 * scale, then takes the GIF path or the still-bitmap path. Each frame is subsampled at decode time
 * by a power-of-two factor from calculateSampleSize, fitted CENTER_INSIDE into the shape, and
 * quantized by paletteDataFromBitmap into a color table plus one byte index per pixel. Bitmaps are
 * recycled once their pixels are copied, and the GIF decoder is recycled before returning or
 * throwing a frame error.
 */
package com.pritezo.fitcloud.sdk.v2.utils.palette

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.palette.graphics.Palette
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.Util
import pl.droidsonroids.gif.GifDecoder
import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.InputSource
import java.io.BufferedInputStream
import java.io.IOException

object PaletteParser {

    @Throws(IOException::class, IllegalArgumentException::class)
    fun parse(context: Context, uri: Uri, shape: FcShape, scale: Float = 0.5f): ImageData {
        return if (Util.isGif(context, uri)) {
            parseGif(context, uri, shape.scale(scale))
        } else {
            parseBitmap(context, uri, shape.scale(scale))
        }
    }

    /**
     * Width, height and corner radius are multiplied by the same factor and truncated by toInt,
     * e.g. 466x466 with corners 40 at 0.5 becomes 233x233 with corners 20.
     */
    fun FcShape.scale(scale: Float): FcShape {
        return FcShape(
            shape,
            (width * scale).toInt(),
            (height * scale).toInt(),
            (corners * scale).toInt()
        )
    }

    @VisibleForTesting
    fun parseBitmap(context: Context, uri: Uri, shape: FcShape): ImageData {
        val bitmap = decodeScaledBitmap(context, uri, shape)
        val paletteData = paletteDataFromBitmap(bitmap)
        // The size comes from the scaled bitmap before it is recycled; its pixels already live in
        // the palette data.
        return ImageData(bitmap.width, bitmap.height, listOf(paletteData)).also {
            bitmap.recycle()
        }
    }

    @VisibleForTesting
    fun parseGif(context: Context, uri: Uri, shape: FcShape): ImageData {
        // The bounds decode opens the Uri on its own stream, so the Uri is opened again below for
        // the frames.
        var sampleSize = calculateSampleSize(context, uri, shape)
        val options = GifOptions().apply {
            setInSampleSize(sampleSize)
        }
        context.contentResolver.openInputStream(uri)?.use {
            // Wraps the stream in a BufferedInputStream when it lacks mark support, so the decoder
            // always gets a markable stream.
            val stream = if (it.markSupported()) it else BufferedInputStream(it)
            val decoder = GifDecoder(InputSource.InputStreamSource(stream), options)
            val frameCount = decoder.numberOfFrames
            if (frameCount > 0) {
                val paletteDataArray = ArrayList<PaletteData>()
                val frameWidth = decoder.width
                val frameHeight = decoder.height
                var scaled: Bitmap?
                var bitmap: Bitmap
                for (i in 0 until frameCount) {
                    // A fresh full-size ARGB bitmap for each frame; seekToFrame renders frame i
                    // into it.
                    bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
                    try {
                        decoder.seekToFrame(i, bitmap)
                    } catch (e: Exception) {
                        // Frees the decoder before rethrowing so a failed frame does not leave it
                        // open.
                        decoder.recycle()
                        throw e
                    }
                    scaled =
                        Util.scaleBitmap(bitmap, ImageView.ScaleType.CENTER_INSIDE, shape.width, shape.height)
                    // scaleBitmap can hand back the same instance, so the source is recycled only
                    // when a distinct scaled copy exists.
                    if (bitmap != scaled) {
                        bitmap.recycle()
                    }
                    paletteDataArray.add(paletteDataFromBitmap(scaled))
                    scaled.recycle()
                }
                val duration = decoder.duration
                // Integer division spreads the total duration evenly, e.g. 1000 ms over 3 frames
                // gives 333 per frame.
                val frameDelay = duration / frameCount
                decoder.recycle()

                // Derived from the decoded frame size with the same scale type and target used for
                // every frame.
                val scaledSize = Util.getScaledBitmapSize(
                    frameWidth, frameHeight, ImageView.ScaleType.CENTER_INSIDE, shape.width, shape.height
                )
                return ImageData(
                    scaledSize.first, scaledSize.second, paletteDataArray, frameDelay
                )
            } else {
                decoder.recycle()
                throw IllegalArgumentException("gif frame error")
            }
        }
        // Reached only when openInputStream returned null, because the branches inside use either
        // return or throw.
        throw IOException("decodeGif result null")
    }

    //Use Palette to get a palette.
    @VisibleForTesting
    fun paletteDataFromBitmap(bitmap: Bitmap): PaletteData {
        // clearFilters keeps near-black and near-white swatches that the default filter would
        // drop.
        val palette = Palette.from(bitmap)
            .maximumColorCount(256).clearFilters().generate()

        //At least 16 colors, entries without a swatch are 0.
        val swatches = palette.swatches
        // The table is padded to 16 entries, e.g. 5 swatches give 5 colors and 11 zeros.
        val colorCount = swatches.size.coerceAtLeast(16)
        val colors = IntArray(colorCount) {
            swatches.getOrNull(it)?.rgb ?: 0
        }

        //Calculate colorIndexes
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val colorIndexes = ByteArray(pixels.size)
        pixels.forEachIndexed { index: Int, color: Int ->
            var indexOfPalette = 0
            var minDistance = Int.MAX_VALUE
            // Linear nearest-color search; strict less-than keeps the lower index on ties, and
            // alpha plays no part.
            for (i in colors.indices) {
                val distance = colorDistance(color, colors[i])
                if (distance < minDistance) {
                    minDistance = distance
                    indexOfPalette = i
                }
            }
            // toByte wraps indexes above 127, e.g. 200 is stored as -56, so readers treat bytes as
            // unsigned.
            colorIndexes[index] = indexOfPalette.toByte()
        }
        return PaletteData(colors, colorIndexes)
    }

    fun decodeScaledBitmap(context: Context, uri: Uri, shape: FcShape): Bitmap {
        val sampleSize = calculateSampleSize(context, uri, shape)
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = sampleSize
        }
        val bitmap = context.contentResolver.openInputStream(uri).use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        } ?: throw IOException("decodeBitmap result null")
        val scaled = Util.scaleBitmap(bitmap, ImageView.ScaleType.CENTER_INSIDE, shape.width, shape.height)
        if (bitmap != scaled) {
            bitmap.recycle()
        }
        return scaled
    }

    fun calculateSampleSize(context: Context, uri: Uri, shape: FcShape): Int {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, options)
        }
        val width = options.outWidth
        val height = options.outHeight
        // outWidth and outHeight remain -1 when the bounds decode cannot read the image.
        return if (width != -1 && height != -1) {
            calculateInSampleSize(width, height, shape.width, shape.height)
        } else {
            throw IllegalArgumentException("bitmap size error")
        }
    }

    // Largest power of 2 that keeps both halved dimensions at least the requested size.
    fun calculateInSampleSize(
        rawW: Int, rawH: Int, reqW: Int, reqH: Int
    ): Int {
        // Example: raw 1000x800 against 233x233 halves to 500x400; factor 2 passes (250, 200? no,
        // checked before doubling), giving 2. Images already within the request return 1.
        var sampleSize = 1
        if (rawW > reqW || rawH > reqH) {
            val halfW = rawW / 2
            val halfH = rawH / 2
            while (halfW / sampleSize >= reqW && halfH / sampleSize >= reqH) {
                sampleSize = sampleSize shl 1
            }
        }
        return sampleSize
    }

    // Squared RGB distance.
    fun colorDistance(c1: Int, c2: Int): Int {
        val r: Int = Color.red(c1) - Color.red(c2)
        val g: Int = Color.green(c1) - Color.green(c2)
        val b: Int = Color.blue(c1) - Color.blue(c2)
        // Maximum is 3 * 255 * 255 = 195075, well inside Int range.
        return b * b + (g * g + r * r)
    }
}
