/*
 * Serves files over HTTP from a directory that the rebuild callback returns. It rebuilds on the
 * first request and whenever a requested file name matches one of the glob patterns. The server
 * starts in the constructor, sends every path to StaticFileHandler and runs on a single-thread
 * executor, so requests are handled one at a time and only that thread reads or writes
 * servingPath. For each request the handler checks the method and path, picks the serving
 * directory, resolves the file and parses an optional single byte range, then writes headers plus
 * a body for GET or headers only for HEAD. close stops the server and then its executor.
 */
package hydraulic.conveyor.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.assertIsDirectory
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import org.tinylog.kotlin.Logger

/**
 * Serves files over HTTP.
 */
class StaticHTTPServer(
    port: Int,
    val fileNamesThatTriggerRebuilds: Set<String>,
    val rebuild: (String) -> Path
) : AutoCloseable {
    private val server: HttpServer
    /**
     * Directory returned by the latest rebuild; it stays null until the first request, which
     * always triggers a rebuild.
     */
    private var servingPath: Path? = null

    init {
        // Port 0 is rejected, so the server always binds the exact port given.
        require(port in 1..65535)
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(InetSocketAddress(port), 0)
        server.executor = Executors.newSingleThreadExecutor()
        server.createContext("/", StaticFileHandler())
        server.start()
    }

    override fun close() {
        // Waits up to one second for in-flight exchanges before the executor is shut down.
        server.stop(1)
        (server.executor as ExecutorService).shutdown()
    }

    inner class StaticFileHandler : HttpHandler {
        override fun handle(exchange: HttpExchange) {
            try {
                if (exchange.requestMethod !in listOf("GET", "HEAD")) {
                    return sendError(exchange, 501, "Unsupported method.")
                }

                val absPath = exchange.requestURI.path
                if (absPath.first() != '/') {
                    return sendError(exchange, 400, "Request URL must start with /")
                }

                // Leading slashes are stripped so the path resolves under basePath rather than the
                // filesystem root.
                val trimmed = absPath.dropWhile { it == '/' }
                val reqPath = Paths.get(trimmed).normalize()
                // normalize() keeps '..' segments that climb above the start, e.g. 'a/../../x'
                // becomes '../x', so any '..' left over would leave the served directory.
                if (reqPath.root != null || reqPath.any { it.fileName.toString() == ".." }) {
                    sendError(exchange, 400, "'..' and absolute paths are not allowed in file paths.")
                    return
                }
                val fileName = reqPath.fileName

                // Rebuild on the first request, or when the requested file name matches one of the trigger patterns.
                if (servingPath != null) {
                    // The requested file matches a rebuild trigger, so rebuild.
                    if (fileNamesThatTriggerRebuilds.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(fileName) })
                        // Only the last path component is matched against each glob, so
                        // 'docs/app.exe' matches '*.exe'.
                        servingPath = rebuild(fileName.toString())
                } else {
                    // First request.
                    servingPath = rebuild(fileName.toString())
                }

                val basePath = servingPath!!
                assertIsDirectory(basePath)
                val filePath = basePath.resolve(reqPath)
                if (!filePath.exists()) {
                    PrintUtils.printError("404: $filePath")
                    return sendError(exchange, 404, "Not found.")
                }

                val size = Files.size(filePath)

                // Parse a byte range.
                val ranges = exchange.requestHeaders["Range"]?.singleOrNull()?.let {
                    // For a 1000-byte file, 'bytes=100-199' gives (100, 199), 'bytes=500-' gives
                    // (500, 999) and the suffix form 'bytes=-200' gives (800, 999).
                    it.removePrefix("bytes=").split(", ").map {
                        val parts = it.split("-")
                        require(parts.size == 2)
                        val start: Long = when {
                            parts[0].isBlank() -> {
                                val range = parts[1]
                                check(range.isNotBlank())
                                size - range.toLong()
                            }
                            else -> parts[0].toLong()
                        }
                        // The end is capped at size - 1, and open-ended and suffix ranges run to
                        // the last byte.
                        val end = if (parts[0].isNotBlank() && parts[1].isNotBlank()) minOf(parts[1].toLong(), size - 1) else size - 1
                        start to end
                    }
                }

                if (ranges != null && ranges.size > 1)
                    return sendError(exchange, 400, "Cannot handle multipart ranges yet.")

                if (exchange.requestHeaders.containsKey("If-Range"))
                    println("If-Range header not supported!")

                val statusCode = if (ranges != null) 206 else 200

                // The type is chosen by extension alone, and unknown extensions get a generic
                // binary type.
                exchange.responseHeaders["Content-Type"] = when (filePath.extension) {
                    "html" -> "text/html"
                    "xml" -> "application/xml"
                    "appx", "appxbundle", "msix" -> "application/vnd.ms-appx"
                    "txt", "ps1", "sh" -> "text/plain"
                    "css" -> "text/css"
                    else -> "application/octet-stream"
                }
                exchange.responseHeaders["Accept-Ranges"] = "bytes"
                if (ranges != null)
                    // Offsets are inclusive, e.g. 'bytes 100-199/1000'.
                    exchange.responseHeaders["Content-Range"] = "bytes ${ranges[0].first}-${ranges[0].second}/${size}"

                when (exchange.requestMethod) {
                    "GET" -> {
                        // With a range, send only the requested bytes as a 206 response.
                        val count = ranges?.let {
                            check(it.size == 1)
                            // Both bounds are inclusive, so (100, 199) gives 100 bytes.
                            it[0].second - it[0].first + 1
                        } ?: size
                        exchange.sendResponseHeaders(statusCode, count)
                        exchange.responseBody.use { os ->
                            filePath.inputStream().use { input ->
                                if (ranges != null) {
                                    check(ranges.size == 1)
                                    val (start, end) = ranges[0]
                                    check(start >= 0)
                                    check(end <= size)
                                    // Skips to the start offset, then reads exactly count bytes
                                    // into memory before writing them.
                                    input.skipNBytes(start)
                                    os.write(input.readNBytes(count.toInt()))
                                    os.flush()
                                } else {
                                    input.transferTo(os)
                                }
                            }
                        }
                    }
                    "HEAD" -> {
                        exchange.responseHeaders["Content-Length"] = size.toString()
                        // A length of -1 means no body follows, so Content-Length is set by hand
                        // to the full file size.
                        exchange.sendResponseHeaders(200, -1)
                    }
                }
            } catch (e: Exception) {
                // The failure goes to the console and, with its stack trace, to the log.
                PrintUtils.printError("Failed to serve HTTP request: ${e.message}")
                Logger.error(e)
                sendError(exchange, 500, "Internal error: ${e.message}")
            }
        }

        @Throws(IOException::class)
        private fun sendError(he: HttpExchange, rCode: Int, description: String) {
            // The body repeats the status code and description as UTF-8, and its byte length, not
            // its character count, is the declared length.
            val response = "HTTP error $rCode: $description".toByteArray(charset("UTF-8"))
            he.responseHeaders["Content-Type"] = "text/plain; charset=utf-8"
            he.sendResponseHeaders(rCode, response.size.toLong())
            val os = he.responseBody
            os.write(response)
            os.close()
        }
    }
}
