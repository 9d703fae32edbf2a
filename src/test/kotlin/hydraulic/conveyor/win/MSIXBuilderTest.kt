/*
 * Tests the MSIX packager from end to end. The first test builds packages from an app directory,
 * four icons and an MSIX config, then reopens each as a zip and checks its entry order, block map
 * hashes and sizes, content types and signature. For the signature check, a timestamp authority
 * runs as a child JVM and osslsigncode verifies the result. The TSA has to be running before
 * build(true) and is destroyed in the finally block. The second test gives validateMSIXManifest a
 * hand-written manifest and expects it back unchanged, then expects a UserError that names the
 * broken line. The third renders a manifest from WindowsConfig and parses it to check that XML and
 * format characters in names survive.
 */
package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import java.awt.image.BufferedImage
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.security.auth.x500.X500Principal
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MSIXBuilderTest {
    /**
     * Builds a signed and an unsigned package from the same inputs, and compares the signed one's
     * zip entries against its own block map and content types.
     */
    @Test
    fun `an MSIX holds the files in order, a block map and content types that match them, and a timestamped signature`(@TempDir dir: Path) {
        val app = dir.resolve("app").createDirectories()
        app.resolve("big.txt").writeText("hello MSIX ".repeat(20000))
        // Seed 1 makes the 70000 random bytes repeat on every run; they don't compress, span two
        // blocks (65536 + 4464) and are expected to be stored.
        dir.resolve("random").writeBytes(Random(1).nextBytes(70000))
        app.resolve("LICENSE").writeText("MIT")
        // Blank transparent square PNGs, one per size, that addResources turns into the package's
        // logo resources.
        val icons = listOf(32, 64, 128, 256).map { size ->
            dir.resolve("icon-$size.png").also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR), "png", it.toFile()) }
        }.map(::Icon)
        // Only mime-types matters to the assertions: txt must map to text/plain in
        // [Content_Types].xml.
        val msix = MSIXConfig(ConfigFactory.parseString("""
            display-name = Example, identity-name = com.example.app, version-quad = "1.0", background-color = transparent
            code-page = UTF-8, min-version = "10.0.17763.0", max-version-tested = "10.0.22621.0", languages = [], capabilities = []
            mime-types { txt = text/plain }
        """))
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Self-signed and valid for one day; the same certificate is written as the CA file for
        // osslsigncode.
        val cert = SelfSignedCertificate(keyPair).apply { name = "CN=Test"; expiryTime = Instant.now().plusSeconds(86400) }.get()
        dir.resolve("cert.pem").writeText(pem(cert.encoded))

        // Runs the stub TSA as a single-file source program on the current JVM, with this test's
        // classpath.
        val java = ProcessHandle.current().info().command().get()
        val tsa = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/TimestampAuthority.java").start()
        try {
            val tsaOutput = tsa.inputStream.bufferedReader()
            // The TSA's first output line carries its URL, and the lines after it are its
            // certificate in PEM.
            val tsaURL = tsaOutput.readLine().substringAfter("Listening on ")
            // takeWhile drops the END line, so it is appended again to keep tsa.pem a complete PEM
            // block.
            dir.resolve("tsa.pem").writeText(generateSequence { tsaOutput.readLine() }.takeWhile { !it.startsWith("-----END") }.joinToString("\n") + "\n-----END CERTIFICATE-----\n")

            // Builds one package: the manifest is a bare <Package/>, signing data is set only when
            // asked for, and build runs inside the addResources callback, so the resources exist
            // while the zip is written.
            fun build(signed: Boolean): ZipFile {
                val builder = MSIXBuilder(app)
                builder.manifest = "<Package/>"
                if (signed) builder.signingData = MSIXBuilder.SigningData(keyPair, listOf(cert), tsaURL)
                builder.mimeMap = msix.mimeTypes
                builder.additionalFilesForRoot.add(MSIXBuilder.FileEntry(dir.resolve("random"), "sub dir/naïve.bin"))
                val out = dir.resolve("$signed.msix")
                builder.addResources(msix, icons, dir) { builder.build(out) }
                return ZipFile(out.toFile())
            }

            build(true).use { zip ->
                val entries = zip.entries().toList()
                // The File elements of the block map, in the order the block map lists them.
                val files = xml(zip, "AppxBlockMap.xml").getElementsByTagName("File").let { l -> List(l.length) { l.item(it) as Element } }
                val names = files.map { it.getAttribute("Name") }
                // The manifest comes first, and every other name follows in case-insensitive
                // order.
                assertEquals(listOf("AppxManifest.xml") + names.drop(1).sortedBy { it.lowercase() }, names)
                // Icons go under ConveyorMsixResources, with backslash separators and target-size
                // qualifiers in the file name.
                assertContains(names, "ConveyorMsixResources\\Square44x44Logo.targetsize-32_altform-unplated.png")
                assertEquals(names.size + 3, entries.size)
                assertEquals(listOf("AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x"), entries.takeLast(3).map { it.name })
                // Block map names keep backslashes and raw characters, while zip names use '/' and
                // percent-encoding: the space becomes %20 and ï (UTF-8 C3 AF) becomes %C3%AF.
                assertEquals("sub%20dir/na%C3%AFve.bin", entries[names.indexOf("sub dir\\naïve.bin")].name)
                // Pairing by position relies on the block map listing files in the same order as
                // the zip's leading entries.
                for ((file, entry) in files.zip(entries)) {
                    val data = zip.getInputStream(entry).readBytes()
                    val blocks = file.getElementsByTagName("Block").let { l -> List(l.length) { l.item(it) as Element } }
                    assertEquals(data.size.toString(), file.getAttribute("Size"))
                    // A local file header is 30 fixed bytes plus the name; the encoded names are
                    // ASCII, so their character count equals their byte count.
                    assertEquals((30 + entry.name.length).toString(), file.getAttribute("LfhSize"))
                    // Each block hash is the Base64 SHA-256 of one 64 KiB slice. The 70000-byte
                    // file gives slices [0,65536) and [65536,70000), and an empty file gives no
                    // blocks.
                    assertEquals(data.indices.step(65536).map { Base64.getEncoder().encodeToString(sha256(data.copyOfRange(it, minOf(it + 65536, data.size)))) },
                        blocks.map { it.getAttribute("Hash") })
                    // Deflated entries list each block's compressed size, and these sizes add up
                    // to the entry's compressed size; stored entries leave Size out.
                    if (entry.method == ZipEntry.DEFLATED) assertEquals(entry.compressedSize, blocks.sumOf { it.getAttribute("Size").toLong() })
                    else assertTrue(blocks.none { it.hasAttribute("Size") })
                }
                // Shows that the builder chooses the method per file, rather than one method for
                // the whole package.
                assertTrue(entries.any { it.name == "big.txt" && it.method == ZipEntry.DEFLATED } && entries.any { it.name.endsWith(".bin") && it.method == ZipEntry.STORED })

                val types = xml(zip, "[Content_Types].xml")
                // Maps the key attribute (Extension or PartName) of each element with the given
                // tag to its ContentType.
                fun attrs(tag: String, key: String) = types.getElementsByTagName(tag).let { l -> List(l.length) { l.item(it) as Element }.associate { it.getAttribute(key) to it.getAttribute("ContentType") } }
                // Exactly these five extensions get Defaults; any extra or missing extension fails
                // the test.
                assertEquals(setOf("xml", "txt", "png", "pri", "bin"), attrs("Default", "Extension").keys)
                assertEquals("text/plain", attrs("Default", "Extension")["txt"])
                // Besides the extensionless LICENSE, the block map and the signature are given by
                // part name.
                assertEquals(setOf("/LICENSE", "/AppxBlockMap.xml", "/AppxSignature.p7x"), attrs("Override", "PartName").keys)
            }
            // Checks the signature against the test certificate and the timestamp against the TSA
            // certificate; the merged output becomes the failure message.
            val verify = ProcessBuilder("osslsigncode", "verify", "-in", "$dir/true.msix", "-CAfile", "$dir/cert.pem", "-TSA-CAfile", "$dir/tsa.pem")
                .redirectErrorStream(true).start()
            val report = verify.inputStream.bufferedReader().readText()
            assertEquals(0, verify.waitFor(), report)
            assertContains(report, "Timestamp Server Signature verification: ok")

            // Without signing data there is neither a signature entry nor a content type entry
            // that mentions one.
            build(false).use { zip ->
                assertNull(zip.getEntry("AppxSignature.p7x"))
                assertTrue("AppxSignature" !in String(zip.getInputStream(zip.getEntry("[Content_Types].xml")).readBytes()))
            }
        } finally {
            // Runs even when an assertion fails, so the TSA process doesn't outlive the test.
            tsa.destroy()
        }
    }

    @Test
    fun `the manifest validator accepts the renderer's form and names the line the schemas reject`() {
        val manifest = """
            <?xml version="1.0" encoding="utf-8"?>
            <Package IgnorableNamespaces="uap7 uap8" xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" xmlns:desktop="http://schemas.microsoft.com/appx/manifest/desktop/windows10" xmlns:rescap="http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities" xmlns:uap="http://schemas.microsoft.com/appx/manifest/uap/windows10" xmlns:uap3="http://schemas.microsoft.com/appx/manifest/uap/windows10/3" xmlns:uap7="http://schemas.microsoft.com/appx/manifest/uap/windows10/7" xmlns:uap8="http://schemas.microsoft.com/appx/manifest/uap/windows10/8">
              <Identity Name="com.example.app" Version="1.2.0.0" Publisher="CN=Example" ProcessorArchitecture="x64" />
              <Properties><DisplayName>Example</DisplayName><PublisherDisplayName>Self published</PublisherDisplayName><Logo>ConveyorMsixResources/StoreLogo.png</Logo></Properties>
              <Resources><Resource Language="en-US" /></Resources>
              <Applications>
                <Application Id="com.example.app" EntryPoint="Windows.FullTrustApplication" Executable="example.exe">
                  <uap:VisualElements AppListEntry="default" DisplayName="Example" Description="Application" BackgroundColor="transparent" Square150x150Logo="a.png" Square44x44Logo="b.png"/>
                  <uap7:Properties><uap8:ActiveCodePage>UTF-8</uap8:ActiveCodePage></uap7:Properties>
                  <Extensions>
                    <desktop:Extension Category="windows.startupTask" Executable="example.exe" EntryPoint="Windows.FullTrustApplication">
                      <desktop:StartupTask TaskId="com.example.app.StartupTask" Enabled="true" DisplayName="Example" />
                    </desktop:Extension>
                    <uap3:Extension Category="windows.appExecutionAlias" Executable="example.exe" EntryPoint="Windows.FullTrustApplication">
                      <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="example.exe"/></uap3:AppExecutionAlias>
                    </uap3:Extension>
                  </Extensions>
                </Application>
              </Applications>
              <Capabilities><rescap:Capability Name="runFullTrust" /></Capabilities>
              <Dependencies><TargetDeviceFamily Name="Windows.Desktop" MinVersion="10.0.17763.0" MaxVersionTested="10.0.22621.0" /></Dependencies>
            </Package>
        """.trimIndent().replace("\n", "\r\n")
        assertEquals(manifest, validateMSIXManifest(manifest))
        // Only the Application Id changes, to a value with a hyphen, and the schemas reject it.
        val error = assertFailsWith<UserError> { validateMSIXManifest(manifest.replace("Application Id=\"com.example.app\"", "Application Id=\"com.example.my-app\"")) }
        assertContains(error.message!!, "Windows AppX manifest failed validation")
        assertContains(error.message!!, "Line 7, column")
        assertContains(error.message!!, "<Application Id=\"com.example.my-app\"")
    }

    /**
     * Renders a manifest for two launchers and parses it back, so every assertion sees decoded
     * text: wrong escaping or format expansion would change the values.
     */
    @Test
    fun `the manifest keeps names, description and vendor with XML and format characters as they are`() {
        // Holds &, < and >, which XML must escape, and %s, which would break if the name went
        // through a format string.
        val name = "R&D <100%s>"
        val manifests = WindowsConfig.Manifests(ConfigFactory.parseString("""
            validate = true, exe { content = "", code-page = host }
            msix {
              display-name = "$name", description = "Tools & \"more\" 5%", vendor = "A & B %d", identity-name = com.example.app, version-quad = "1.0"
              background-color = transparent, code-page = UTF-8, min-version = "10.0.17763.0", max-version-tested = "10.0.22621.0"
              languages = [en-US], capabilities = [], mime-types {}
            }
        """))
        val renderer = MSIXManifestRenderer(manifests).apply { startOnLogin = true }
        val manifest = renderer.render(X500Principal("CN=Test"), listOf(MSIXManifestRenderer.Launcher("example.exe", true), MSIXManifestRenderer.Launcher("cli.exe", false)))
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.byteInputStream()).documentElement
        fun texts(tag: String) = root.getElementsByTagName(tag).let { l -> List(l.length) { l.item(it).textContent } }
        fun attributes(tag: String, key: String) = root.getElementsByTagName(tag).let { l -> List(l.length) { (l.item(it) as Element).getAttribute(key) } }
        // DisplayName, PublisherDisplayName and Description each occur once as elements; the other
        // display names are attributes.
        assertEquals(listOf(name, "A & B %d", "Tools & \"more\" 5%"), texts("DisplayName") + texts("PublisherDisplayName") + texts("Description"))
        // In document order, the cli.exe VisualElements comes first, then the other launcher's,
        // then the single StartupTask.
        assertEquals(listOf("$name (cli.exe)", name, name), attributes("uap:VisualElements", "DisplayName") + attributes("desktop:StartupTask", "DisplayName"))
        assertEquals(listOf("Tools & \"more\" 5%", "Tools & \"more\" 5%"), attributes("uap:VisualElements", "Description"))
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The MIME encoder wraps Base64 into lines of 76 characters, as PEM readers expect.
     */
    private fun pem(der: ByteArray) = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n"

    /**
     * Parses one zip entry as XML and returns its root element; a missing entry makes getEntry
     * return null and the parse fails.
     */
    private fun xml(zip: ZipFile, name: String) =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name))).documentElement
}
