package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.helloConf
import hydraulic.conveyor.app.startStandIn
import hydraulic.conveyor.mac.macExecutable
import hydraulic.conveyor.mac.sparkleFramework
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.tasks.linux.DownloadMirrorStub
import hydraulic.conveyor.tasks.win.icoImages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import hydraulic.conveyor.win.PEResourceEditor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class SiteTest {
    companion object {
        private lateinit var tsa: Process
        private lateinit var tsaURL: String

        @JvmStatic @BeforeAll
        fun startStubs() {
            DownloadMirrorStub.start()
            startStandIn("stubs/TimestampAuthority.java", "0").let { (process, url) -> tsa = process; tsaURL = url }
            System.setProperty("conveyor.apple-timestamp-server", tsaURL)
        }

        /**
         * Undoes startStubs, so later test classes in the same JVM see neither the processes nor
         * the property.
         */
        @JvmStatic @AfterAll
        fun stopStubs() {
            DownloadMirrorStub.stop()
            tsa.destroy()
            System.clearProperty("conveyor.apple-timestamp-server")
        }
    }

    @TempDir
    lateinit var dir: Path

    /**
     * The site URL written into each config; links() strips it so download links compare as bare
     * file names.
     */
    private val base = "http://localhost:8000/"
    private val tarball = "hello-1.0.0-linux-amd64.tar.gz"
    private val deb = "hello_1.0.0_amd64.deb"

    /**
     * Writes the shell script and a config for the given machines into dir/name and returns a
     * Conveyor pointed at that config. The extra text is appended after the generated config, so
     * its keys override earlier ones.
     */
    private fun conveyor(name: String, machines: List<String>, extra: String = ""): Conveyor {
        val project = dir.resolve(name).createDirectories()
        project.resolve("hello.sh").writeText("#!/bin/sh\necho hello\n")
        project.resolve("conveyor.conf").writeText(helloConf(base, """
            machines = [ ${machines.joinToString()} ]
            inputs = [ hello.sh ]
        """) + extra.trimIndent())
        return Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
    }

    /**
     * Extracts only file entries and creates each parent folder on demand; Files.copy without
     * options fails if a target already exists, so each call needs a fresh folder.
     */
    private fun unzip(zip: Path, to: Path) = ZipFile(zip.toFile()).use { z ->
        for (e in z.entries().toList().filter { !it.isDirectory }) z.getInputStream(e).use { Files.copy(it, to.resolve(e.name).also { p -> p.parent.createDirectories() }) }
    }

    /**
     * Collects every href value as a set, so a package linked twice counts once and link order
     * does not matter.
     */
    private fun links(page: String) = Regex("href=\"([^\"]+)\"").findAll(page).map { it.groupValues[1].removePrefix(base) }.toSet()

    /**
     * Copies the bundled Windows launcher after creating the target's parent; the !! fails the
     * test at once if the resource is not on the classpath.
     */
    private fun windowsExecutable(to: Path) = to.also { it.parent.createDirectories() }.writeBytes(javaClass.getResourceAsStream("/launchers/windows/amd64/launcher.exe")!!.readBytes())

    /** What Windows and Mac packages need: PNG icons, a Sparkle framework (around the Mach-O stand-in), signatures timestamped by the TSA stand-in. */
    private fun windowsAndMac(project: Path): String {
        sparkleFramework(project.resolve("sparkle"))
        // Blank icons of two sizes, picked up by the icon-*.png glob in the returned config.
        for (size in listOf(256, 512))
            ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", project.resolve("icon-$size.png").toFile())
        return """
            app { icons = [ "icon-*.png" ], windows.timestamping-server = "$tsaURL", mac.sparkle-framework = sparkle }
        """
    }

    /** Native apps: an exe for Windows, a bundle around the Mach-O stand-in for macOS, the script for Linux. */
    private fun everyOS(project: Path): String {
        windowsExecutable(project.resolve("hello.exe"))
        macExecutable(project.resolve("bundle/Contents/MacOS/Hello"))
        // Empties the shared input list set by conveyor(), so each OS gets only the input named
        // for it in this block.
        return windowsAndMac(project) + """
            app { inputs = [], linux.inputs = [ hello.sh ], windows.inputs = [ hello.exe ], mac.inputs = [ "bundle/Contents -> Contents" ] }
        """
    }

    /**
     * Runs two cases. Linux alone must link the tarball and the deb and write the apt files. All
     * four machines must also link the Windows installer files and both Mac zips, with one appcast
     * per Mac CPU. Each case checks that every link is a real file and that every package-looking
     * file in the site root is linked.
     */
    @Test
    fun `make site links each package that is there and nothing else`() {
        val linux = setOf(tarball, deb)
        val apt = setOf("InRelease", "Packages", "Release")
        for ((machines, expected, updateFiles) in listOf(
            Triple(listOf("linux.amd64.glibc"), linux, apt),
            Triple(listOf("windows.amd64", "mac.amd64", "mac.aarch64", "linux.amd64.glibc"), linux + setOf("hello.appinstaller", "hello.exe",
                "install.ps1", "hello-1.0.0.x64.msix", "hello-1.0.0-windows-amd64.zip", "hello-1.0.0-mac-aarch64.zip", "hello-1.0.0-mac-amd64.zip",
                "launch.mac"), apt + setOf("appcast-amd64.rss", "appcast-aarch64.rss")),
        )) {
            // Names differ per case, so the two projects and output folders never share files.
            val name = "site-${machines.size}"
            // The configured languages are only for Apache sites: this one (not Apache) has a download page without any.
            val conveyor = conveyor(name, machines, if (machines.size > 1) everyOS(dir.resolve(name)) else "app.site.languages = []")
            // Returns the output folder it was given, which the next line asserts.
            val site = conveyor.makeAfterAuth(conveyor.config, "site", dir.resolve("out-${machines.size}"))
            assertEquals(dir.resolve("out-${machines.size}"), site)
            val linked = links(site.resolve("download.html").readText())
            assertEquals(expected, linked, machines.toString())
            assertTrue(linked.all { site.resolve(it).isRegularFile() }, linked.toString())
            // Site files whose extensions mark a package; any of them left unlinked fails the next
            // check.
            val packages = site.listDirectoryEntries().map { it.name }.filter { Regex("\\.(tar\\.gz|zip|deb|msix|exe)$").containsMatchIn(it) }
            assertTrue(linked.containsAll(packages), packages.toString())
            // Update files are not in the expected link sets, so they are checked only for
            // existence, together with metadata.properties.
            assertTrue((updateFiles + "metadata.properties").all { site.resolve(it).isRegularFile() })
        }
    }

    @Test
    fun `an Electron app is packaged with the fetched Electron for Linux, Windows and macOS`() {
        val exe = dir.resolve("electron.exe").also { windowsExecutable(it) }
        // Electron's exe comes with its own icon (here one 16x16 image), which the app's replaces.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // A one-image ICO: a 6-byte header (reserved 0, type 1, count 1), then one 16-byte
        // directory entry (16x16, no palette, 1 plane, 32 bits, the PNG's size and its offset 22 =
        // 6 + 16), then the PNG itself; flip() readies the buffer for reading.
        val ownIcon = ByteBuffer.allocate(22 + png.size).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(1)
            .put(byteArrayOf(16, 16, 0, 0)).putShort(1).putShort(32).putInt(png.size).putInt(22).put(png).flip()
        FileChannel.open(exe, READ, WRITE).use { file -> PEResourceEditor.loadFrom(file).apply { setIcons(listOf(ownIcon)); saveTo(file) } }
        val (stub, url) = startStandIn("stubs/ElectronReleases.java", "0", exe.toString(), macExecutable(dir.resolve("Electron")).toString())
        try {
            // The Mac target uses the host's CPU identifier, so it is built for the same CPU as
            // the current machine.
            val cpu = Machine.current().cpu.identifier
            val conveyor = conveyor("electron", listOf(Machine.current().toString(), "windows.amd64", "mac.$cpu"), """
                include required("/stdlib/electron/electron.conf")
                app.electron { version = 30.1.0, download-base-url = "$url" }
            """ + windowsAndMac(dir.resolve("electron")))
            val out = dir.resolve("out-electron")
            val tarball = conveyor.makeAfterAuth(conveyor.config, "linux-tarball", out)
            // Unpacks into the output folder; tar must exit with 0.
            assertEquals(0, ProcessBuilder("tar", "xzf", tarball.toString(), "-C", out.toString()).start().waitFor())
            val linux = out.resolve("hello-1.0.0")
            assertTrue(linux.resolve("hello").isExecutable())
            // Reads the launcher's whole standard output, which must name the configured Electron
            // version and the Linux platform.
            val run = ProcessBuilder(linux.resolve("hello").toString()).start().inputStream.reader().readText()
            assertTrue(run.startsWith("Electron 30.1.0 linux-"), run)
            val windows = out.resolve("windows").also { unzip(conveyor.makeAfterAuth(conveyor.config, "windows-zip", out), it) }
            // The app's exe must take the place of electron.exe, not sit beside it.
            assertTrue(windows.resolve("Hello.exe").isRegularFile() && windows.resolve("electron.exe").notExists())
            val appIcon = ByteBuffer.wrap(conveyor.makeAfterAuth(conveyor.config, "windows-icon", out).readBytes())
            val exeIcon = FileChannel.open(windows.resolve("Hello.exe"), READ).use { PEResourceEditor.loadFrom(it).getIcons().single() }
            // icoImages compares images with their directory entries minus size and offset, so two
            // ICOs with the same images in a different layout still count as equal.
            assertEquals(icoImages(appIcon), icoImages(exeIcon))
            val mac = conveyor.makeAfterAuth(conveyor.config, "mac-app", out).resolve("Hello.app/Contents")
            assertTrue(mac.resolve("MacOS/Hello").isExecutable() && mac.resolve("MacOS/Electron").notExists())
            assertTrue(mac.resolve("Frameworks/Hello Helper (GPU).app/Contents/MacOS/Hello Helper (GPU)").isExecutable())
            // macOS keeps these files under a capitalised Resources folder, while Linux and
            // Windows use resources.
            for ((app, resources) in listOf(linux to "resources", windows to "resources", mac to "Resources")) {
                assertTrue(app.resolve("$resources/app/hello.sh").isRegularFile(), app.toString())
                assertTrue(app.resolve("$resources/default_app.asar").notExists(), app.toString())
            }
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun `serve builds the site on the first request, serves ranges and HEAD, and rebuilds on a trigger`() {
        val conveyor = conveyor("serve", listOf("linux.amd64.glibc"))
        // Finds a free port by binding to port 0, reading the assigned port and closing the socket
        // before serve binds it.
        val port = ServerSocket(0).use { it.localPort }
        val http = HttpClient.newHttpClient()
        // Sends a request with no body, with header names and values given in pairs, and keeps the
        // body as bytes; HEAD uses the same helper through method.
        fun get(path: String, vararg headers: String, method: String = "GET") = http.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/$path")).method(method, HttpRequest.BodyPublishers.noBody())
                .apply { if (headers.isNotEmpty()) headers(*headers) }.build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        // use closes the server when the block ends, even when an assertion fails.
        conveyor.serveAfterAuth(conveyor.config, port).use {
            val page = get("download.html")
            assertEquals(200, page.statusCode())
            assertEquals(setOf(tarball, deb), links(String(page.body())))
            val head = get(tarball, method = "HEAD")
            assertEquals(200, head.statusCode())
            val size = head.headers().firstValue("Content-Length").get().toLong()
            // Asks for the first two bytes: the reply must be 206 with a Content-Range naming the
            // full size, and the bytes are the gzip magic number because the tarball is
            // gzip-compressed.
            val range = get(tarball, "Range", "bytes=0-1")
            assertEquals(206, range.statusCode())
            assertEquals("bytes 0-1/$size", range.headers().firstValue("Content-Range").get())
            assertEquals(listOf<Byte>(0x1f, 0x8b.toByte()), range.body().toList())

            // A changed input shows only after a trigger file is asked for.
            conveyor.configFile.resolveSibling("hello.sh").writeText((1..300).joinToString("\n") { "echo $it" })
            // Still the old size: a plain package request does not pick up the changed script.
            assertEquals(size, get(tarball, method = "HEAD").headers().firstValue("Content-Length").get().toLong())
            assertEquals(200, get("download.html").statusCode())
            // After download.html has been fetched, the 300-line script makes the tarball a
            // different size.
            assertFalse(size == get(tarball, method = "HEAD").headers().firstValue("Content-Length").get().toLong())
        }
    }
}
