package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.helloConf
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.win.PEResourceEditor
import net.jsign.pe.PEFile
import org.bouncycastle.cert.X509CertificateHolder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.w3c.dom.Element
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The images of an ICO file with their directory entries, wherever they lie in it. */
fun icoImages(ico: ByteBuffer): List<Pair<ByteBuffer, ByteBuffer>> {
    // Works on a little-endian duplicate, so the caller's buffer position and order stay
    // untouched. The 6-byte header holds the image count at offset 4, and a 16-byte entry follows
    // for each image. Only an entry's first 12 bytes are kept, dropping its size and offset
    // fields; the image slice starts at the offset field (byte 12) and runs for the size field
    // (byte 8). Example: in a one-image ICO the entry is at 6 and the data at 22.
    val b = ico.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN)
    return List(b.getShort(4).toInt()) { i ->
        Pair(b.slice(6 + 16 * i, 12), b.slice(b.getInt(6 + 16 * i + 12), b.getInt(6 + 16 * i + 8)))
    }
}

class WindowsTasksTest {
    companion object {
        private lateinit var dir: Path
        private lateinit var project: Path
        private lateinit var tsa: Process
        private lateinit var tsaPem: Path

        /**
         * Runs a tool in the project folder, merges its output and fails on a non-zero exit.
         */
        private fun run(vararg command: String): String {
            val p = ProcessBuilder(*command).directory(project.toFile()).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            assertEquals(0, p.waitFor(), out)
            return out
        }

        /**
         * Runs once before all tests, since every test reads the same exe, icons and config and
         * none writes to them.
         */
        @BeforeAll
        @JvmStatic
        fun setUp() {
            dir = Files.createTempDirectory("windows-tasks")
            project = dir.resolve("hello").createDirectories()
            val java = ProcessHandle.current().info().command().get()
            tsa = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/TimestampAuthority.java").start()
            val tsaOutput = tsa.inputStream.bufferedReader()
            val tsaURL = tsaOutput.readLine().substringAfter("Listening on ")
            tsaPem = dir.resolve("tsa.pem")
            // takeWhile drops the END line, so it is appended again to close the PEM block.
            tsaPem.writeText(generateSequence { tsaOutput.readLine() }.takeWhile { !it.startsWith("-----END") }.joinToString("\n") + "\n-----END CERTIFICATE-----\n")

            // A native app: an exe with a manifest and a string table (as real apps have) and a data file.
            project.resolve("hello.c").writeText("#include <stdio.h>\nint main() { puts(\"hello\"); return 0; }\n")
            project.resolve("hello.manifest").writeText("<assembly xmlns=\"urn:schemas-microsoft-com:asm.v1\" manifestVersion=\"1.0\"/>")
            project.resolve("hello.rc").writeText("1 24 \"hello.manifest\"\nSTRINGTABLE { 1, \"hello\" }\n")
            // windres compiles the resource script (the manifest as resource type 24, the manifest
            // type, plus a string table) into a COFF object that gcc then links into the exe.
            run("x86_64-w64-mingw32-windres", "hello.rc", "-O", "coff", "-o", "hello.res")
            run("x86_64-w64-mingw32-gcc", "-o", "hello.exe", "hello.c", "hello.res")
            project.resolve("data.txt").writeText("some data\n")
            // Three icon sizes, each with one coloured pixel so the images are not blank.
            for (size in listOf(32, 256, 512))
                ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 0x7f00ff00) }, "png", project.resolve("icon-$size.png").toFile())
            project.resolve("conveyor.conf").writeText(helloConf("http://localhost:8000/hello/", """
                machines = [ windows.amd64 ]
                icons = [ "icon-*.png" ]
                windows {
                  inputs = [ hello.exe, data.txt ]
                  certificate = "self-signed by CN=Hello Test"
                  timestamping-server = "$tsaURL"
                }
            """))
        }

        @AfterAll
        @JvmStatic
        fun tearDown() {
            // The temporary directory was created by hand, so it is deleted here as well.
            tsa.destroy()
            dir.toFile().deleteRecursively()
        }
    }

    /**
     * A fresh Conveyor re-reads the config for each task; all tasks share one output folder.
     */
    private fun make(task: String): Path {
        val conveyor = Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
        return conveyor.makeAfterAuth(conveyor.config, task, dir.resolve("output"))
    }

    private fun xml(bytes: ByteArray) = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream()).documentElement

    /**
     * getElementsByTagName matches all descendants in document order, not only direct children.
     */
    private fun Element.children(tag: String) = getElementsByTagName(tag).let { l -> List(l.length) { l.item(it) as Element } }

    @Test
    fun `windows-icon writes the icons of the ICO sizes`() {
        // Of the three PNGs, only the 32- and 256-pixel ones must end up in the ICO. Reading it
        // needs an ICO reader registered with ImageIO; otherwise next() throws.
        val ico = make("windows-icon")
        val reader = ImageIO.getImageReadersByFormatName("ICO").next()
        ImageIO.createImageInputStream(ico.toFile()).use { input ->
            reader.input = input
            assertEquals(listOf(32, 256), List(reader.getNumImages(true)) { reader.getWidth(it) })
        }
    }

    @Test
    fun `windows-zip holds the exe with icon, manifest and a timestamped signature`() {
        val zip = make("windows-zip")
        val exe = dir.resolve("unzipped.exe")
        ZipFile(zip.toFile()).use { z ->
            val names = z.entries().toList().map { it.name }
            assertTrue(names.any { it.endsWith("data.txt") } && names.any { it.endsWith("app.ico") }, names.toString())
            z.getInputStream(z.entries().toList().single { it.name.endsWith("hello.exe") }).use { Files.copy(it, exe) }
        }
        FileChannel.open(exe, READ).use { file ->
            val editor = PEResourceEditor.loadFrom(file)
            assertContains(editor.getManifest(), "assembly")
            assertTrue(editor.getIcons().isNotEmpty())
        }
        // getMatches(null) returns every certificate in the signature, and the one with the
        // configured subject is picked.
        val cert = PEFile(exe.toFile()).use { pe -> pe.signatures.single().certificates.getMatches(null).map { it as X509CertificateHolder }.single { it.subject.toString() == "CN=Hello Test" } }
        val certPem = dir.resolve("cert.pem")
        certPem.writeText("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.encoded) + "\n-----END CERTIFICATE-----\n")
        val report = run("osslsigncode", "verify", "-in", exe.toString(), "-CAfile", certPem.toString(), "-TSA-CAfile", tsaPem.toString())
        assertContains(report, "Timestamp Server Signature verification: ok")
    }

    @Test
    fun `windows-msix gives a signed MSIX whose block map matches its files, and the same certificate on a rebuild`() {
        val msix = make("windows-msix")
        ZipFile(msix.toFile()).use { zip ->
            val names = zip.entries().toList().map { it.name }
            for (name in listOf("AppxManifest.xml", "AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x", "updatecheck.exe", "hello.exe"))
                assertContains(names, name)
            // The manifest's Publisher must equal the certificate subject.
            assertContains(String(zip.getInputStream(zip.getEntry("AppxManifest.xml")).readBytes()), "Publisher=\"CN=Hello Test\"")
            val files = xml(zip.getInputStream(zip.getEntry("AppxBlockMap.xml")).readBytes()).children("File")
            for (file in files) {
                // Block map names use backslashes, while zip entry names use slashes.
                val data = zip.getInputStream(zip.getEntry(file.getAttribute("Name").replace('\\', '/'))).readBytes()
                // Each file is hashed in 64 KiB blocks with SHA-256 and Base64, then compared in
                // order with its Block hashes. Example: a 150000-byte file gives blocks at 0,
                // 65536 and 131072, the last one 18928 bytes long.
                assertEquals(data.indices.step(65536).map { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.copyOfRange(it, minOf(it + 65536, data.size)))) },
                    file.children("Block").map { it.getAttribute("Hash") }, file.getAttribute("Name"))
            }
        }
        // The derived self-signed certificate is made again identically, so a second build finds the first in the cache.
        val first = msix.readBytes()
        assertTrue(first.contentEquals(make("windows-msix").readBytes()))
    }

    /**
     * The appinstaller's Uri and its MainPackage Uri are built from the site URL in the config.
     * The exe is read as ISO-8859-1 so that each byte maps to one character, and the URL must
     * appear in it followed by a NUL byte.
     */
    @Test
    fun `app-installer gives the appinstaller file, the MSIX, an installer exe with the URL burned in and the PowerShell script`() {
        val site = make("app-installer")
        val appInstaller = xml(site.resolve("hello.appinstaller").readBytes())
        assertEquals("http://localhost:8000/hello/hello.appinstaller", appInstaller.getAttribute("Uri"))
        // Exactly one MSIX must be in the site folder.
        val msixName = Files.list(site).map { it.name }.filter { it.endsWith(".msix") }.toList().single()
        assertEquals("http://localhost:8000/hello/$msixName", appInstaller.children("MainPackage").single().getAttribute("Uri"))
        val installer = String(site.resolve("hello.exe").readBytes(), Charsets.ISO_8859_1)
        assertContains(installer, "http://localhost:8000/hello/hello.appinstaller\u0000")
        assertContains(site.resolve("install.ps1").readText(), "ms-appinstaller:?source=http://localhost:8000/hello/hello.appinstaller")
    }

    /**
     * Edits a copy of the exe through three separate loads. Values set before saving must read
     * back, then survive a reload. Growing the manifest must leave the string table and the icon
     * intact, and objdump must still parse the section headers afterwards.
     */
    @Test
    fun `PE resources survive an edit round trip`() {
        val exe = dir.resolve("roundtrip.exe")
        project.resolve("hello.exe").copyTo(exe)
        val ico = make("windows-icon").readBytes()
        lateinit var strings: ByteBuffer
        FileChannel.open(exe, READ, WRITE).use { file ->
            PEResourceEditor.loadFrom(file).apply {
                // duplicate() gives the saved buffer its own position, so later reads through the
                // editor do not move it before the final comparison.
                strings = getResource("String", 0).duplicate()
                setManifest("<assembly>first</assembly>")
                setIcons(listOf(ByteBuffer.wrap(ico)))
                // The editor reads back what it was given (the exe had no icons), as often as asked.
                repeat(2) { assertEquals(icoImages(ByteBuffer.wrap(ico)), icoImages(getIcons().single())) }
                saveTo(file)
            }
        }
        FileChannel.open(exe, READ, WRITE).use { file ->
            PEResourceEditor.loadFrom(file).apply {
                repeat(2) { assertEquals("<assembly>first</assembly>", getManifest()) }
                setManifest("<assembly>a longer second manifest</assembly>")
                saveTo(file)
            }
        }
        FileChannel.open(exe, READ).use { file ->
            PEResourceEditor.loadFrom(file).apply {
                assertEquals("<assembly>a longer second manifest</assembly>", getManifest())
                assertEquals(strings, getResource("String", 0))
                val icons = getIcons()
                assertEquals(1, icons.size)
                assertEquals(icoImages(ByteBuffer.wrap(ico)), icoImages(icons[0]))
            }
        }
        run("x86_64-w64-mingw32-objdump", "-h", exe.toString())
    }
}
