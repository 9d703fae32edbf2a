/*
 * Builds a Sparkle update feed in two phases. addVersion signs each zip with Ed25519 and appends
 * an item element to a buffer, and render wraps every item added so far in the RSS channel. Items
 * appear in the order they were added, and render can be called again after more versions.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.progress.inputStreamWithProgress
import hydraulic.types.progress.Progress
import java.nio.file.Files
import java.nio.file.Path
import java.security.Signature
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

/** Renders a Sparkle appcast whose items point at zips in the site, each signed with the Sparkle EdDSA key. */
class AppCastRenderer(
    private val site: SiteConfig,
    private val displayName: String,
    private val fsname: String,
    private val cpu: CPUArchitecture,
    private val signingKey: EdDSASigningKey
) {
    /**
     * Accumulates item XML across calls; render splices it in as is, and nothing clears it.
     */
    private val items = StringBuilder()

    fun addVersion(version: String, zip: Path, progress: Progress.Consumer) {
        val signature = Signature.getInstance("Ed25519")
        signature.initSign(signingKey.keyPair.private)
        // The zip is fed to the signer in 64 KiB reads, with progress reported as it goes.
        inputStreamWithProgress(zip, progress, "Signing ${zip.fileName} for Sparkle").use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                // read returns -1 at end of stream, and zero-length reads just loop again.
                if (n < 0) break
                signature.update(buffer, 0, n)
            }
        }
        val url = site.packagesDirectoryURL(zip.fileName.toString()).toString()
        // The publication date is the time of this call, not the zip's timestamp. length is the
        // zip's byte size, and edSignature is the base64 signature over its whole contents.
        items.append("""
            |    <item>
            |      <title>${"Version $version".xmlEscapeForAttribute()}</title>
            |      <pubDate>${DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())}</pubDate>
            |      <sparkle:version>${version.xmlEscapeForAttribute()}</sparkle:version>
            |      <sparkle:shortVersionString>${version.xmlEscapeForAttribute()}</sparkle:shortVersionString>
            |      <enclosure url="${url.xmlEscapeForAttribute()}" length="${Files.size(zip)}" type="application/octet-stream" sparkle:edSignature="${Base64.getEncoder().encodeToString(signature.sign())}"/>
            |    </item>
            |""".trimMargin())
    }

    /**
     * Each call renders the channel afresh, taking the title, link and description from the
     * display name, CPU and site.
     */
    fun render(): String = """
        |<?xml version="1.0" encoding="utf-8"?>
        |<rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
        |  <channel>
        |    <title>${displayName.xmlEscapeForAttribute()} (${cpu.displayName})</title>
        |    <link>${site.appcastURL(cpu).toString().xmlEscapeForAttribute()}</link>
        |    <description>Updates for $fsname</description>
        |$items  </channel>
        |</rss>
        |""".trimMargin()
}
