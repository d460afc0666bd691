/*
 * Runs FileDownloader against a local HttpServer. A download emits progress items, and the last
 * item carries the file. Failures arrive as FileDownloadException codes: a missing source over
 * HTTP or as a file URI, or a port with no listener.
 */
package com.pritezo.fitcloud.sdk.util.download

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FileDownloaderTest {

    private val dir: File = Files.createTempDirectory("download").toFile()
    private val downloader = FileDownloader.newInstance(dir, 5000)

    /**
     * Maps every item to -1 and the error to its code, so blockingLast returns the code. Any other
     * exception type fails the cast.
     */
    private fun errorCode(url: String): Int =
        downloader.download(url, null, true).map { -1 }.onErrorReturn { (it as FileDownloadException).errorCode }.blockingLast()

    @Test
    fun downloadsOverHttpWithProgressAndOneResult() {
        val body = ByteArray(100_000) { (it * 7).toByte() }
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/fw.bin") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val items = downloader.download("$base/fw.bin", null, true).toList().blockingGet()
            val progress = items.map { it.progress }
            // More than two items, with every one but the last between 0 and 99.
            assertTrue(progress.toString(), progress.size > 2 && progress.dropLast(1).all { it in 0..99 })
            assertEquals(progress.sorted(), progress)
            assertEquals(1, progress.count { it == 100 })
            // Only the last item carries the result, a file in dir named by getFileName.
            val file = items.last().result!!
            assertEquals(File(dir, downloader.getFileName("$base/fw.bin")), file)
            assertArrayEquals(body, file.readBytes())

            // A missing file on the server, and on the disk.
            assertEquals(FileDownloadException.ERROR_SOURCE, errorCode("$base/missing.bin"))
            assertEquals(FileDownloadException.ERROR_SOURCE, errorCode(File(dir, "missing.bin").toURI().toString()))
        } finally {
            server.stop(0)
        }
        // Nobody listens on a port just released.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The socket closed right after opening leaves that port unused, so connecting to it fails
        // with ERROR_NETWORK.
        assertEquals(FileDownloadException.ERROR_NETWORK, errorCode("http://127.0.0.1:$port/fw.bin"))
    }
}
