package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.*
import org.apache.commons.compress.archivers.zip.ZipFile
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.util.Base64

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MacPackagingTest {
    lateinit var conveyor: Conveyor
    lateinit var out: Path
    private val cpu = Machine.current().cpu.identifier
    private val label = if (cpu == "aarch64") "-arm" else ""

    private fun machO(to: Path) = to.also {
        it.parent.createDirectories()
        it.writeBytes(javaClass.getResourceAsStream("/launchers/mac/$cpu/launcher")!!.readBytes().map { b -> (b.toInt() xor 0x37).toByte() }.toByteArray())
        it.toFile().setExecutable(true)
    }

    private lateinit var tsa: Process

    @AfterAll
    fun stop() = tsa.destroy()

    @BeforeAll
    fun project(@TempDir dir: Path) {
        tsa = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Path.of("stubs/TimestampAuthority.java").toAbsolutePath().toString(), "0").start()
        System.setProperty("conveyor.apple-timestamp-server", tsa.inputStream.bufferedReader().readLine().substringAfter("Listening on ").trim())
        val project = dir.resolve("hello").createDirectories()
        machO(project.resolve("bundle/Contents/MacOS/Hello"))
        project.resolve("bundle/Contents/Resources/hello.txt").also { it.parent.createDirectories() }.writeText("hello\n")
        val icon = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).also { it.setRGB(3, 3, 0xff336699.toInt()) }
        ImageIO.write(icon, "png", project.resolve("icon.png").toFile())
        // Sparkle's framework layout: Versions/B holding the executable and Resources, Current and top-level symlinks.
        val fw = project.resolve("sparkle/Sparkle.framework")
        machO(fw.resolve("Versions/B/Sparkle"))
        fw.resolve("Versions/B/Resources").createDirectories().resolve("Info.plist").writeText("""
            <?xml version="1.0" encoding="UTF-8"?>
            <plist version="1.0">
            <dict>
            	<key>CFBundleIdentifier</key>
            	<string>org.sparkle-project.Sparkle</string>
            	<key>CFBundleName</key>
            	<string>Sparkle</string>
            </dict>
            </plist>
        """.trimIndent())
        Files.createSymbolicLink(fw.resolve("Versions/Current"), Path.of("B"))
        Files.createSymbolicLink(fw.resolve("Sparkle"), Path.of("Versions/Current/Sparkle"))
        Files.createSymbolicLink(fw.resolve("Resources"), Path.of("Versions/Current/Resources"))
        project.resolve("conveyor.conf").writeText("""
            app {
              display-name = Hello
              fsname = hello
              version = 1.0.0
              rdns-name = com.example.hello
              site.base-url = "http://localhost:8000/"
              signing-key = "0000000000000000000000000000000000000000000000000000000000000000/2022-01-14T17:49:47+01:00"
              machines = [ mac.amd64, mac.aarch64 ]
              icons = [ icon.png ]
              mac.inputs = [ "bundle/Contents -> Contents" ]
              mac.sparkle-framework = sparkle
            }
        """.trimIndent())
        conveyor = Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
        out = dir.resolve("output")
    }

    private fun make(task: String) = conveyor.makeAfterAuth(conveyor.config, task, out)

    @Test
    fun `mac-app lays out and signs the bundle`() {
        val app = make("mac-app$label").resolve("Hello.app")
        val contents = app.resolve("Contents")
        assertTrue(contents.resolve("Info.plist").readText().contains("<string>com.example.hello</string>"))
        assertTrue(contents.resolve("Resources/app.icns").readBytes().copyOf(4).decodeToString() == "icns")
        val seals = contents.resolve("_CodeSignature/CodeResources").readText()
        assertTrue(seals.contains("<key>Resources/hello.txt</key>"), seals)
    }

    @Test
    fun `unnotarized-mac-zip keeps modes and symlinks`() {
        ZipFile.builder().setPath(make("unnotarized-mac-zip$label")).get().use { zip ->
            val exe = zip.getEntry("Hello.app/Contents/MacOS/Hello")
            assertEquals(0b111_101_101, exe.unixMode and 0b111_111_111)
            val current = zip.getEntry("Hello.app/Contents/Frameworks/Sparkle.framework/Versions/Current")
            assertTrue(current.isUnixSymlink)
            assertEquals("B", zip.getInputStream(current).readBytes().decodeToString())
        }
    }

    @Test
    fun `sparkle-app-cast signs the zip with the key in Info plist`() {
        val plist = make("mac-app$label").resolve("Hello.app/Contents/Info.plist").readText()
        val publicKey = Regex("<key>SUPublicEDKey</key>\\s*<string>([^<]+)</string>").find(plist)!!.groupValues[1]
        val appcast = make("sparkle-app-cast$label").resolve("appcast-$cpu.rss").readText()
        val signature = Regex("sparkle:edSignature=\"([^\"]+)\"").find(appcast)!!.groupValues[1]
        val zipName = Regex("url=\"[^\"]*/([^/\"]+)\"").find(appcast)!!.groupValues[1]
        val zip = make("unnotarized-mac-zip$label")
        assertEquals(zipName, zip.fileName.toString())
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(publicKey))) }
        verifier.update(zip.readBytes(), 0, zip.readBytes().size)
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(signature)), appcast)
    }
}
