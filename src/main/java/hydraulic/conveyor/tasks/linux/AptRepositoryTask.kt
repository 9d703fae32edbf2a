/*
 * Builds a single-package APT repository in the task's output directory. It hard-links the package
 * produced by the Debian package task, writes a Packages index as plain text and xz-compressed,
 * then writes a Release file holding hashes of both indexes and an InRelease file that is the
 * Release text clear-signed. The cache key covers the architecture, the package file name and the
 * signer's public key, so changing any of these rebuilds the repository.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.debianName
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.io.path.fileSize
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo

@LinuxScope
class AptRepositoryTask(
    val build: ConveyorBuild,
    private val keys: LinuxKeys,
    private val appConfig: AppConfig,
    val debTask: DebianPackageTask
) : CachedTreeTask(build, 1) {
    /**
     * The public key text is appended after trimIndent, so its own line layout is kept as it is.
     */
    override val cacheKey get() = """
            For architectures: ${debTask.machine.cpu.debianName}
            Package: ${debTask.pathToGet.fileName}

            ## Signing key

            """.trimIndent() + keys.signer.publicKeyText

    override fun build(shell: Shell) {
        val result = debTask.result
        shell.hardLink(result)
        val s = buildString {
            // The package stanza starts with the control text stored on the package file as an
            // xattr, and the build fails if it is absent. The Filename, Size and SHA256 fields are
            // appended after it.
            append(shell.xattr(result, "control") ?: error("DEB file didn't have the control xattr"))
            appendLine("Filename: ./${result.fileName}")
            appendLine("Size: ${result.fileSize()}")
            appendLine("SHA256: ${shell.sha256(result)}")
        }
        shell.write("Packages", s)
        // Both index files must be on disk before the Release file is generated, because hashIt
        // reads them back from the output directory.
        writeXZ(shell, "Packages", s)

        val releaseFile = generateReleaseFile(shell)
        // Release holds the same text unsigned; InRelease holds it with an inline signature.
        shell.write("InRelease", keys.signer.clearSign(releaseFile))
    }

    private fun writeXZ(shell: Shell, name: String, content: String) {
        val path = with(shell) { dir() / "$name.xz" }
        // Closing the stream through use also finishes the xz stream, without which the compressed
        // file would be incomplete.
        XZCompressorOutputStream(path.outputStream().buffered()).use {
            it.write(content.toByteArray())
        }
    }

    private fun generateReleaseFile(shell: Shell): String {
        val indexFiles = listOf("Packages", "Packages.xz")
        // Each section has one line per index file, and the trailing newline makes the next
        // section header start on its own line.
        val md5Sums = indexFiles.map { hashIt(shell, it, "MD5") }.joinToLines(postfix = "\n")
        val sha1Sums = indexFiles.map { hashIt(shell, it, "SHA-1") }.joinToLines(postfix = "\n")
        val sha256Sums = indexFiles.map { hashIt(shell, it, "SHA-256") }.joinToLines(postfix = "\n")
        val sha512Sums = indexFiles.map { hashIt(shell, it, "SHA-512") }.joinToLines(postfix = "\n")
        val s = buildString {
            appendLine("""
            Architectures: ${debTask.machine.cpu.debianName}
            Components: main
            Date: ${Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
            Description: Public archive for ${appConfig.site.displayName}
            Origin: ${appConfig.site.displayName}
            Suite: stable
            """.trimIndent())
            appendLine("MD5Sum:")
            append(md5Sums)
            appendLine("SHA1:")
            append(sha1Sums)
            appendLine("SHA256:")
            append(sha256Sums)
            appendLine("SHA512:")
            append(sha512Sums)
        }
        shell.write("Release", s)
        return s
    }

    /** Only works for files in the local directory */
    private fun hashIt(shell: Shell, s: String, algorithm: String): String {
        val path = with(shell) { dir() / s }
        val hash = shell.hash(path, algorithm)
        // Builds a line of the form " hash size name", with the size right-aligned to 17
        // characters, so 1234 becomes 13 spaces then "1234". The name is relative to the output
        // directory.
        return " $hash ${path.fileSize().toString().padStart(17)} ${path.relativeTo(shell.dir())}"
    }
}
