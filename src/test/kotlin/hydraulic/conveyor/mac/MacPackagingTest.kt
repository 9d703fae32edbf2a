package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.startStandIn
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
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.security.cert.CertificateFactory
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.cryptography.CryptographicFiles
import org.junit.jupiter.api.assertThrows

/** The Mach-O stand-in for this machine's CPU (stored XOR 0x37 in the resources), as an executable file at [to]. */
fun macExecutable(to: Path) = to.also {
    it.parent.createDirectories()
    // Resources hold a launcher per CPU identifier, so a CPU without one fails here with a
    // NullPointerException. XOR with 0x37 undoes the stored form byte by byte.
    it.writeBytes(MacPackagingTest::class.java.getResourceAsStream("/launchers/mac/${Machine.current().cpu.identifier}/launcher")!!.readBytes().map { b -> (b.toInt() xor 0x37).toByte() }.toByteArray())
    // Packaging checks later expect MacOS/Hello to be executable. In the zip, that is mode 0755.
    it.toFile().setExecutable(true)
}

/** Sparkle's framework layout in [dir]: Versions/B holding the executable and Resources, Current and top-level symlinks. */
fun sparkleFramework(dir: Path) {
    val fw = dir.resolve("Sparkle.framework")
    macExecutable(fw.resolve("Versions/B/Sparkle"))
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
    // The link targets are relative, so the framework still resolves after it is copied into the
    // bundle. The unnotarized zip test reads "B" back from Versions/Current.
    Files.createSymbolicLink(fw.resolve("Versions/Current"), Path.of("B"))
    Files.createSymbolicLink(fw.resolve("Sparkle"), Path.of("Versions/Current/Sparkle"))
    Files.createSymbolicLink(fw.resolve("Resources"), Path.of("Versions/Current/Resources"))
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MacPackagingTest {
    lateinit var conveyor: Conveyor
    lateinit var out: Path
    private val cpu = Machine.current().cpu.identifier
    /**
     * Task names for aarch64 end in "-arm", as in "mac-app-arm", and those for amd64 have no
     * suffix.
     */
    private val label = if (cpu == "aarch64") "-arm" else ""

    private lateinit var tsa: Process
    private var notary: Process? = null

    @AfterAll
    fun stop() {
        tsa.destroy()
        notary?.destroy()
        // These properties are set by the notarization test. They are cleared so that later test
        // classes in the same JVM build against the default services.
        listOf("conveyor.apple-notary-service", "conveyor.apple-notary-upload", "conveyor.apple-ticket-lookup").forEach(System::clearProperty)
    }

    @BeforeAll
    fun project(@TempDir dir: Path) {
        val (process, url) = startStandIn("stubs/TimestampAuthority.java", "0")
        tsa = process
        // This is set before any build in this class, because every Mac task here signs.
        System.setProperty("conveyor.apple-timestamp-server", url)
        val project = dir.resolve("hello").createDirectories()
        macExecutable(project.resolve("bundle/Contents/MacOS/Hello"))
        project.resolve("bundle/Contents/Resources/hello.txt").also { it.parent.createDirectories() }.writeText("hello\n")
        val icon = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).also { it.setRGB(3, 3, 0xff336699.toInt()) }
        ImageIO.write(icon, "png", project.resolve("icon.png").toFile())
        sparkleFramework(project.resolve("sparkle"))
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
              mac.info-plist { LSUIElement = true, NSHumanReadableCopyright = "Hello & co <2026>", HelloCount = 3, CFBundleDocumentTypes = [ { CFBundleTypeExtensions = [ hello ] } ] }
            }
        """.trimIndent())
        conveyor = Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
        out = dir.resolve("output")
    }

    /**
     * Every task writes into the same out directory, so tests may rebuild what another test
     * already made.
     */
    private fun make(task: String, with: Conveyor = conveyor) = with.makeAfterAuth(with.config, task, out)

    /**
     * This assumes a thin 64-bit little-endian Mach-O. The header is 32 bytes with ncmds at offset
     * 16, and each load command starts with cmd and cmdsize. 0x1d is LC_CODE_SIGNATURE.
     */
    private fun hasCodeSignature(file: Path): Boolean {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var at = 32
        // `return` inside the inline repeat leaves hasCodeSignature itself. `at` advances by each
        // command's cmdsize.
        repeat(b.getInt(16)) { if (b.getInt(at) == 0x1d) return true; at += b.getInt(at + 4) }
        return false
    }

    @Test
    fun `mac-app renders Info plist, seals every file and signs each Mach-O`() {
        val contents = make("mac-app$label").resolve("Hello.app/Contents")
        val plist = contents.resolve("Info.plist").readText()
        for (rendered in listOf("<string>com.example.hello</string>", "<key>LSUIElement</key>\n        <true/>",
                "<string>Hello &amp; co &lt;2026&gt;</string>", "<key>HelloCount</key>\n        <integer>3</integer>",
                "<array>\n            <dict>\n                <key>CFBundleTypeExtensions</key>\n                <array>\n                    <string>hello</string>",
                "<key>SUFeedURL</key>\n        <string>http://localhost:8000/appcast-$cpu.rss</string>"))
            assertTrue(plist.contains(rendered), rendered)
        assertTrue(contents.resolve("Resources/app.icns").readBytes().copyOf(4).decodeToString() == "icns")
        // Every file outside the executable's folder and the nested framework is sealed with its SHA-256; the framework by its cdhash.
        val seals = contents.resolve("_CodeSignature/CodeResources").readText().substringAfter("<key>files2</key>")
        val sealed = Regex("<key>([^<]+)</key>\\s*<dict>\\s*<key>hash</key>\\s*<data>[^<]*</data>\\s*<key>hash2</key>\\s*<data>([^<]+)</data>").findAll(seals)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // NOFOLLOW_LINKS keeps framework symlinks out of the list. Excluded paths are either not
        // sealed by hash or sealed by cdhash.
        val files = Files.walk(contents).toList().filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.map { contents.relativize(it).toString() }
            .filter { !Regex("^(MacOS|_CodeSignature|Frameworks/Sparkle.framework)/|^(Info.plist|PkgInfo)$").containsMatchIn(it) }
        // digest() resets the instance, so one MessageDigest serves every file.
        val sha256 = MessageDigest.getInstance("SHA-256")
        // Comparing whole maps fails on a missing seal, an extra seal, or a wrong hash.
        assertEquals(files.associateWith { Base64.getEncoder().encodeToString(sha256.digest(contents.resolve(it).readBytes())) }, sealed)
        assertTrue(Regex("<key>Frameworks/Sparkle.framework</key>\\s*<dict>\\s*<key>cdhash</key>").containsMatchIn(seals), seals)
        // Each Mach-O carries a code signature; other files stay as they were.
        for (machO in listOf("MacOS/Hello", "Frameworks/Sparkle.framework/Versions/B/Sparkle", "Frameworks/libconveyor.dylib"))
            assertTrue(hasCodeSignature(contents.resolve(machO)), machO)
        assertEquals("hello\n", contents.resolve("Resources/hello.txt").readText())
    }

    @Test
    fun `unnotarized-mac-zip keeps modes and symlinks`() {
        ZipFile.builder().setPath(make("unnotarized-mac-zip$label")).get().use { zip ->
            val exe = zip.getEntry("Hello.app/Contents/MacOS/Hello")
            // The mask drops the file-type bits. 0b111_101_101 is 0755, rwxr-xr-x.
            assertEquals(0b111_101_101, exe.unixMode and 0b111_111_111)
            val current = zip.getEntry("Hello.app/Contents/Frameworks/Sparkle.framework/Versions/Current")
            assertTrue(current.isUnixSymlink)
            assertEquals("B", zip.getInputStream(current).readBytes().decodeToString())
        }
    }

    @Test
    fun `sparkle-app-cast signs the zip with the key in Info plist`() {
        val plist = make("mac-app$label").resolve("Hello.app/Contents/Info.plist").readText()
        // The key in the plist is Base64 and is used below as a raw Ed25519 public key.
        val publicKey = Regex("<key>SUPublicEDKey</key>\\s*<string>([^<]+)</string>").find(plist)!!.groupValues[1]
        val appcast = make("sparkle-app-cast$label").resolve("appcast-$cpu.rss").readText()
        val signature = Regex("sparkle:edSignature=\"([^\"]+)\"").find(appcast)!!.groupValues[1]
        val zipName = Regex("url=\"[^\"]*/([^/\"]+)\"").find(appcast)!!.groupValues[1]
        val zip = make("unnotarized-mac-zip$label")
        // The appcast must point at the same file name the zip task produces.
        assertEquals(zipName, zip.fileName.toString())
        // Passing false to init puts the signer in verify mode.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(publicKey))) }
        verifier.update(zip.readBytes(), 0, zip.readBytes().size)
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(signature)), appcast)
    }

    @Test
    fun `notarized-mac-zip is refused a wrong password, then submitted, accepted and stapled`() {
        val project = conveyor.configFile.parent
        val csr = project.resolve("apple.csr").apply { writeText(CryptographicFiles.generateCSRForKey("emailAddress=nobody@example.com", conveyor.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE))) }
        // A nonzero exit from the script fails here. The later check reads
        // target/apple-ca/intermediate.pem, so this must run first.
        assertEquals(0, ProcessBuilder("bash", "stubs/apple-ca.sh", "issue", "target", csr.toString(), "TEAM123456", project.resolve("apple.cer").toString()).inheritIO().start().waitFor())
        // The notary process accepts only this Apple ID and password. Port "0" lets it choose a
        // free port, reported in url.
        val (process, url) = startStandIn("stubs/AppleNotary.java", "0", "dev@example.com", "abcd-efgh-ijkl-mnop")
        notary = process
        System.setProperty("conveyor.apple-notary-service", "${url}notary/v2/")
        System.setProperty("conveyor.apple-notary-upload", url)
        System.setProperty("conveyor.apple-ticket-lookup", "${url}lookup")
        // Each password gets its own conf including conveyor.conf, so the shared config used by
        // other tests is left unchanged.
        fun notarizing(password: String) = Conveyor().also {
            it.configFile = project.resolve("notarized-$password.conf").apply { writeText("""
                include "conveyor.conf"
                app.mac.certificate = apple.cer
                app.mac.notarization { apple-id = "dev@example.com", team-id = TEAM123456, app-specific-password = $password }
            """.trimIndent()) }
        }
        // A wrong password must surface as NotarizationClient.Unauthorized, not as a generic
        // failure.
        val refused = assertThrows<NotarizationClient.Unauthorized> { make("notarized-mac-zip$label", notarizing("wrong")) }
        assertTrue(refused.message!!.contains("Invalid credentials"), refused.message)
        ZipFile.builder().setPath(make("notarized-mac-zip$label", notarizing("abcd-efgh-ijkl-mnop"))).get().use { zip ->
            val ticket = zip.getInputStream(zip.getEntry("Hello.app/Contents/CodeResources")).readBytes().decodeToString()
            assertTrue(ticket.startsWith("Notarization ticket\ncdhash "), ticket)
            // The executable's signature carries the stand-in CA's intermediate above the developer certificate.
            val exe = zip.getInputStream(zip.getEntry("Hello.app/Contents/MacOS/Hello")).readBytes().toString(Charsets.ISO_8859_1)
            val intermediate = CertificateFactory.getInstance("X.509").generateCertificate(Path.of("target/apple-ca/intermediate.pem").inputStream())
            assertTrue(exe.contains(intermediate.encoded.toString(Charsets.ISO_8859_1)))
            // The framework's seal asks for the certificate's name and either Developer ID marker, not just the second.
            val seals = zip.getInputStream(zip.getEntry("Hello.app/Contents/_CodeSignature/CodeResources")).readBytes().decodeToString()
            assertTrue(seals.contains("and ((certificate 1[field.1.2.840.113635.100.6.2.6] /* exists */ and certificate leaf[field.1.2.840.113635.100.6.1.13] /* exists */) or (certificate 1[field.1.2.840.113635.100.6.2.1] /* exists */))</string>"), seals)
        }
        // An unsigned binary is rejected, and the notary's log says which.
        val unsigned = project.resolve("unsigned.zip").also { zip ->
            ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("Hello.app/Contents/MacOS/Hello")); it.write(macExecutable(project.resolve("unsigned")).readBytes()) }
        }
        val client = NotarizationClient("dev@example.com", "TEAM123456", "abcd-efgh-ijkl-mnop") { }
        val id = client.notarize(unsigned)
        assertEquals(false, client.status(id))
        assertEquals("Hello.app/Contents/MacOS/Hello", client.fetchIssueLog(id).issues!!.single().path)
        // Restarted, the notary no longer knows the client's token: the client fetches a new one and sends only that.
        process.destroy()
        process.waitFor()
        notary = startStandIn("stubs/AppleNotary.java", URI(url).port.toString(), "dev@example.com", "abcd-efgh-ijkl-mnop").first
        // If the client resent its stale token, this would fail. Getting a status back is the
        // point; false is expected for the unsigned binary.
        assertEquals(false, client.status(client.notarize(unsigned)))
    }
}
