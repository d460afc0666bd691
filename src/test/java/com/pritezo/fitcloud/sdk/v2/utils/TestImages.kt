/*
 * Pixels drawn into a BufferedImage are encoded with javax.imageio into temporary files. The GIF
 * path also registers the file with Robolectric's content resolver: a provider answers its MIME
 * type, and a stream supplier serves its bytes, so code that opens a content Uri reads the encoded
 * frames.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

/**
 * Images the utility tests write with javax.imageio: a PNG as a file Uri, an animated GIF as a
 * content Uri whose type is image/gif (as a gallery's would be).
 */
object TestImages {
    /**
     * Opaque ARGB ints; the TYPE_INT_RGB images drop the alpha byte when these are set.
     */
    const val RED = 0xFFFF0000.toInt()
    const val BLUE = 0xFF0000FF.toInt()

    /** A square whose left half is [left] and right half [right]. */
    fun image(size: Int, left: Int, right: Int) = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply {
        // Column x < size / 2 takes left: for size 8, columns 0–3 are left and 4–7 are right.
        for (y in 0 until size) for (x in 0 until size) setRGB(x, y, if (x < size / 2) left else right)
    }

    /**
     * The file is deleted when the JVM exits, not after each test.
     */
    fun png(image: BufferedImage): Uri =
        Uri.fromFile(File.createTempFile("image", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) })

    /**
     * delayCs is the GIF frame delay in hundredths of a second, and every frame gets the same
     * delay.
     */
    fun gif(delayCs: Int, vararg frames: BufferedImage): Uri {
        val file = File.createTempFile("image", ".gif").also { it.deleteOnExit() }
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(file).use { out ->
            writer.output = out
            writer.prepareWriteSequence(null)
            for (frame in frames) {
                // Starts from the writer's default metadata for this frame's colour type, then
                // merges in a graphic control extension so that the frame carries the delay.
                val meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null)
                val format = meta.nativeMetadataFormatName
                val root = IIOMetadataNode(format)
                root.appendChild(IIOMetadataNode("GraphicControlExtension").apply {
                    setAttribute("disposalMethod", "none")
                    setAttribute("userInputFlag", "FALSE")
                    setAttribute("transparentColorFlag", "FALSE")
                    setAttribute("delayTime", delayCs.toString())
                    setAttribute("transparentColorIndex", "0")
                })
                meta.mergeTree(format, root)
                writer.writeToSequence(IIOImage(frame, null, meta), null)
            }
            writer.endWriteSequence()
        }
        // Each call registers a new provider under the same authority; only its getType answer is
        // used.
        ShadowContentResolver.registerProviderInternal("test.images", GifProvider())
        val uri = Uri.parse("content://test.images/${file.name}")
        // The supplier opens a new stream per request, so the same Uri can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /**
     * Only getType carries meaning: queries and inserts give null, and updates and deletes report
     * 0 rows.
     */
    private class GifProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/gif"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
