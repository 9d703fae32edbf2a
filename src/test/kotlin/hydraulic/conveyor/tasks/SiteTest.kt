package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.helloConf
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.tasks.linux.DownloadMirrorStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class SiteTest {
    companion object {
        @JvmStatic @BeforeAll
        fun startMirror() = DownloadMirrorStub.start()

        @JvmStatic @AfterAll
        fun stopMirror() = DownloadMirrorStub.stop()
    }

    @TempDir
    lateinit var dir: Path

    private val base = "http://localhost:8000/"
    private val tarball = "hello-1.0.0-linux-amd64.tar.gz"
    private val deb = "hello_1.0.0_amd64.deb"

    private fun conveyor(name: String, machines: List<String>, extra: String = ""): Conveyor {
        val project = dir.resolve(name).createDirectories()
        project.resolve("hello.sh").writeText("#!/bin/sh\necho hello\n")
        project.resolve("conveyor.conf").writeText(extra.trimIndent() + "\n" + helloConf(base, """
            machines = [ ${machines.joinToString()} ]
            inputs = [ hello.sh ]
            windows.sign = false
        """))
        return Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
    }

    private fun links(page: String) = Regex("href=\"([^\"]+)\"").findAll(page).map { it.groupValues[1].removePrefix(base) }.toSet()

    @Test
    fun `make site links each package that is there and nothing else`() {
        for ((machines, expected) in listOf(
            listOf("linux.amd64.glibc") to setOf(tarball, deb),
        )) {
            val conveyor = conveyor("site-${machines.size}", machines)
            val site = conveyor.makeAfterAuth(conveyor.config, "site", dir.resolve("out-${machines.size}"))
            val linked = links(site.resolve("download.html").readText())
            assertEquals(expected, linked, machines.toString())
            assertTrue(linked.all { site.resolve(it).isRegularFile() }, linked.toString())
            val packages = site.listDirectoryEntries().map { it.name }.filter { Regex("\\.(tar\\.gz|zip|deb|msix|exe)$").containsMatchIn(it) }
            assertEquals(linked, packages.toSet() intersect linked, packages.toString())
            assertTrue(site.resolve("metadata.properties").isRegularFile())
        }
    }

    @Test
    fun `an Electron app's tarball holds the fetched Electron with the app in resources-app`() {
        val stub = ProcessBuilder("java", Path.of("stubs/ElectronReleases.java").toAbsolutePath().toString(), "0").start()
        try {
            val url = stub.inputStream.bufferedReader().readLine().substringAfter(" on ")
            val conveyor = conveyor("electron", listOf(Machine.current().toString()), """
                include required("/stdlib/electron/electron.conf")
                app.electron { version = 30.1.0, download-base-url = "$url" }
            """.trimIndent())
            val tarball = conveyor.makeAfterAuth(conveyor.config, "linux-tarball", dir.resolve("out-electron"))
            val unpacked = dir.resolve("unpacked").createDirectories()
            assertEquals(0, ProcessBuilder("tar", "xzf", tarball.toString(), "-C", unpacked.toString()).start().waitFor())
            val app = unpacked.resolve("hello-1.0.0")
            assertTrue(app.resolve("hello").isExecutable())
            assertTrue(app.resolve("resources/app/hello.sh").isRegularFile())
            assertTrue(app.resolve("resources/default_app.asar").notExists())
            val run = ProcessBuilder(app.resolve("hello").toString()).start().inputStream.reader().readText()
            assertTrue(run.startsWith("Electron 30.1.0 linux-"), run)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun `serve builds the site on the first request, serves ranges and HEAD, and rebuilds on a trigger`() {
        val conveyor = conveyor("serve", listOf("linux.amd64.glibc"))
        val port = ServerSocket(0).use { it.localPort }
        val http = HttpClient.newHttpClient()
        fun get(path: String, vararg headers: String, method: String = "GET") = http.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/$path")).method(method, HttpRequest.BodyPublishers.noBody())
                .apply { if (headers.isNotEmpty()) headers(*headers) }.build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        conveyor.serveAfterAuth(conveyor.config, port).use {
            val page = get("download.html")
            assertEquals(200, page.statusCode())
            assertEquals(setOf(tarball, deb), links(String(page.body())))
            val head = get(tarball, method = "HEAD")
            assertEquals(200, head.statusCode())
            val size = head.headers().firstValue("Content-Length").get().toLong()
            val range = get(tarball, "Range", "bytes=0-1")
            assertEquals(206, range.statusCode())
            assertEquals("bytes 0-1/$size", range.headers().firstValue("Content-Range").get())
            assertEquals(listOf<Byte>(0x1f, 0x8b.toByte()), range.body().toList())

            // A changed input shows only after a trigger file is asked for.
            conveyor.configFile.resolveSibling("hello.sh").writeText((1..300).joinToString("\n") { "echo $it" })
            assertEquals(size, get(tarball, method = "HEAD").headers().firstValue("Content-Length").get().toLong())
            assertEquals(200, get("download.html").statusCode())
            assertFalse(size == get(tarball, method = "HEAD").headers().firstValue("Content-Length").get().toLong())
        }
    }
}
