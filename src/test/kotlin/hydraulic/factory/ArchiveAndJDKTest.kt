/*
 * Tests two pieces of the build. The first is ArchiveTask, which packs a small tree holding an
 * executable and a symlink as a zip and as a tar.gz; both must record the same modes and link. The
 * second is JDK.detect, tried on a system JDK home, on a macOS-style bundle whose Contents/Home
 * links to that home, and on a directory two levels above the bundle. Tree wraps an existing path
 * as a task that does nothing when built, so ArchiveTask can take it as input. Running these needs
 * a POSIX filesystem and a JDK 17 under /usr/lib/jvm.
 */
package hydraulic.factory

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BasicBuild
import hydraulic.factory.builds.runTask
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.shell.Shell
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.inputStream
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ArchiveAndJDKTest {
    private class Tree(override val pathToGet: Path) : BuildTask, Gettable {
        override fun build(shell: Shell) {}
    }

    @Test
    fun `archives keep modes and symlinks`(@TempDir dir: Path) {
        val tree = dir.resolve("tree").createDirectories()
        tree.resolve("bin").createDirectories().resolve("run").writeText("#!/bin/sh\n")
        // rwxr-x--- is octal 750, which the expected map uses.
        Files.setPosixFilePermissions(tree.resolve("bin/run"), PosixFilePermissions.fromString("rwxr-x---"))
        // The link target is relative, and both archives must keep it exactly as written.
        tree.resolve("start").createSymbolicLinkPointingTo(Path.of("bin/run"))
        val build = BasicBuild(dir, DiskCache(dir.resolve("cache"))) { emptyList() }
        // Directories map to "dir", files to their octal permission bits and symlinks to "->
        // target"; the tree root itself isn't an entry.
        val expected = mapOf("bin/" to "dir", "bin/run" to "750", "start" to "-> bin/run")

        val zip = runTask(ArchiveTask(build, Tree(tree), "x.zip"))!!
        @Suppress("DEPRECATION") ZipFile(zip.toFile()).use { file ->
            assertEquals(expected, file.entries.toList().associate { e ->
                e.name to when {
                    // The symlink case is tested first; for files, masking with 0x1ff keeps the
                    // nine permission bits, so the mode 100750 reads as 750.
                    e.isUnixSymlink -> "-> " + file.getUnixSymlink(e)
                    e.isDirectory -> "dir"
                    else -> Integer.toOctalString(e.unixMode and 0x1ff)
                }
            })
        }
        // Same expectation as the zip, so the two formats must agree on modes and links.
        val tar = runTask(ArchiveTask(build, Tree(tree), "x.tar.gz"))!!
        TarArchiveInputStream(GzipCompressorInputStream(tar.inputStream())).use { stream ->
            assertEquals(expected, generateSequence { stream.nextEntry }.associate { e ->
                e.name to when {
                    e.isSymbolicLink -> "-> " + e.linkName
                    e.isDirectory -> "dir"
                    else -> Integer.toOctalString(e.mode and 0x1ff)
                }
            })
        }
    }

    @Test
    fun `finds the JDK at the root, in a macOS bundle, or below`(@TempDir dir: Path) {
        // The first java-17-openjdk-* directory, with links resolved so later comparisons see a
        // real path.
        val home = Files.newDirectoryStream(Path.of("/usr/lib/jvm"), "java-17-openjdk-*").use { it.first() }.toRealPath()
        val jdk = JDK.detect(home.parent.resolve(home.fileName))
        assertEquals(17, jdk.javaVersion.feature())
        // A plain home directory has no bundle around it.
        assertNull(jdk.bundleRoot)
        assert(jdk.modulesForLinking.any { it.endsWith("java.base.jmod") })

        val bundle = dir.resolve("x/jdk-17.jdk")
        // Builds x/jdk-17.jdk/Contents/Home as a link to the real home, which mimics a macOS JDK
        // bundle.
        bundle.resolve("Contents").createDirectories().resolve("Home").createSymbolicLinkPointingTo(home)
        assertEquals(bundle, JDK.detect(bundle).pathToGet)
        // From dir, detection has to search two levels down (x, then jdk-17.jdk) to find the
        // bundle.
        assertEquals(bundle, JDK.detect(dir).bundleRoot)
    }
}
