/*
 * Builds a Debian .deb package for one Linux machine as a cached task. A contents builder lays out
 * a "package" directory from three inputs: the Linux app task's result, Ubuntu focal package
 * indexes for the machine's CPU, and fetched icons. That directory is split into a control tarball
 * (the DEBIAN subdirectory) and a data tarball (everything else), both with owner and group 0 and
 * a fixed mtime. The two tarballs are then joined behind a debian-binary header in an ar archive.
 * The builder's control text is finally attached to the .deb as an extended attribute.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.div

import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

@LinuxScope
class DebianPackageTask (
    build: ConveyorBuild,
    private val linuxAppTask: LinuxAppTask,
    val machine: LinuxMachine,
    val config: LinuxPackageContentsBuilder.ConfigAccess,
    appConfig: AppConfig
) : CachedTreeTask(build, 2) {
    /**
     * Package indexes are read from the Ubuntu archive for the "focal" release, matching the
     * target machine's CPU.
     */
    private val distro = DebianIndexesTask.Distribution(
        DebianIndexesTask.UBUNTU_ARCHIVE,
        emptyList(),
        "focal",
        machine.cpu
    )
    private val debianIndexesTask = DebianIndexesTask(build, distro)

    private val fetchLinuxIconsTask = FetchIconsTask(build, appConfig, "linux")

    /**
     * For example, longFsname "myapp", versionString "1.2", CPU identifier "amd64" and glibc give
     * "myapp_1.2_amd64.deb", while any other C library gives "myapp_1.2_amd64_muslc.deb".
     */
    private val debFileName = config.longFsname + "_" + config.versionString + "_" +
            machine.cpu.identifier +
            (if (machine.cLibrary == CLibraries.GLIBC) "" else "_muslc") +
            ".deb"

    override val progressReportBase: ProgressReport? = null

    /**
     * The cache key is only the string form of config, so a change counts only if it shows up in
     * that string.
     */
    override val cacheKey get() = config.toString()

    override fun build(shell: Shell) {
        val pkgRoot = with(shell) { shell.dir() / "package" }
        val root = Files.createDirectories(pkgRoot)

        val builder = DebianPackageContentsBuilder(
            root,
            config,
            linuxAppTask.result,
            progressTracker,
            machine.cpu,
            debianIndexesTask.result,
            fetchLinuxIconsTask.resolved
        )
        builder.build(root)
        // compressToFinalDEB deletes root, but the builder object still holds controlFile for the
        // xattr step.
        val out = compressToFinalDEB(root, debFileName)
        Logger.debug { "DEB file placed in $out" }

        // Set the control field as an extended attribute.
        shell.xattr(out, "control", builder.controlFile)
    }

    private fun compressToFinalDEB(directory: Path, debName: String): Path {
        val shell = shell()
        return with(shell) {
            shell.cd(directory)

            val compressionType =  this@DebianPackageTask.config.compressionLevel
            // LOW and MEDIUM both map to gzip and HIGH to xz, while NONE leaves plain
            // "control.tar" and "data.tar"; the when has no else branch, so it lists every
            // compression level.
            val suffix = when(compressionType){
                AppConfig.CompressionLevel.NONE -> ""
                AppConfig.CompressionLevel.LOW -> ".gz"
                AppConfig.CompressionLevel.MEDIUM -> ".gz"
                AppConfig.CompressionLevel.HIGH -> ".xz"
            } 

            val controlTgzName = "control.tar" + suffix
            val dataTgzName = "data.tar" + suffix

            // Compress it to a tarball.
            shell.tarOptions.userID = 0L
            shell.tarOptions.groupID = 0L
            shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00.00Z")

            // Do the control tarball first.
            shell.cd("..")
            // After cd(".."), shell.dir() is the parent of the package directory, so the tarballs
            // are written outside the tree being archived; symlinks are stored as links.
            shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            Logger.debug { "Setting permissions in $directory" }
            shell.chmod(directory, "g-w", "g-w")
            Logger.debug { "FS root:\n${shell.tree(directory, posix = shell.annotateWithPosix())}" }

            val controlMsg = "Creating control tarball from $directory/DEBIAN"
            val controlStarting = "$controlMsg [starting]"
            org.tinylog.Logger.debug(Supplier { controlStarting })
            val controlStart = System.nanoTime()
            // The finally block logs the elapsed time even if tar throws, and the exception still
            // propagates.
            try {
                shell.tar(directory / "DEBIAN", shell.dir() / controlTgzName)
            } finally {
                val controlFinished = "$controlMsg [finished, took ${Duration.ofNanos(System.nanoTime() - controlStart).toMillis()} msec]"
                org.tinylog.Logger.debug(Supplier { controlFinished })
            }

            // Now do the data tarball.
            shell.rm(directory / "DEBIAN")
            // DEBIAN was removed just above, so the control tarball must be built before this
            // step, and the data tarball excludes the control files.
            val dataMsg = "Creating data tarball from $directory"
            val dataStarting = "$dataMsg [starting]"
            org.tinylog.Logger.debug(Supplier { dataStarting })
            val dataStart = System.nanoTime()
            try {
                shell.tar(directory, shell.dir() / dataTgzName)
            } finally {
                val dataFinished = "$dataMsg [finished, took ${Duration.ofNanos(System.nanoTime() - dataStart).toMillis()} msec]"
                org.tinylog.Logger.debug(Supplier { dataFinished })
            }

            // Now remove the directory.
            shell.rm(directory)

            // The progress is indeterminate because sizes are known only per entry, not across the
            // whole ar write.
            indeterminate(shell.progressTracker, "Completing DEB") {
                // And finally, tie it all together with the ar archiver.
                val ar = ArArchiveOutputStream(BufferedOutputStream(Files.newOutputStream(shell.dir() / debName)))
                ar.use {
                    fun makeEntry(name: String, size: Long): ArArchiveEntry {
                        // Each member gets uid 0, gid 0, mtime 0 and mode 0644 (binary 110100100).
                        return ArArchiveEntry(name, size, 0, 0, 0b00000000_00000000_00000001_10100100, 0L)
                    }

                    fun transfer(name: String) {
                        // shell.path(name) and shell.dir() / name both resolve against the parent
                        // directory, so the recorded size matches the bytes streamed.
                        val size = Files.size(shell.path(name))
                        val entry = makeEntry(name, size)
                        ar.putArchiveEntry(entry)
                        BufferedInputStream(Files.newInputStream(shell.dir() / name)).use { it.transferTo(ar) }
                        ar.closeArchiveEntry()
                    }

                    // First the header that says it's a debian file.
                    val bytes = "2.0\n".toByteArray()
                    // The 4-byte debian-binary member comes first, then control, then data, which
                    // is the member order the .deb format requires.
                    ar.putArchiveEntry(makeEntry("debian-binary", bytes.size.toLong()))
                    ar.write(bytes)
                    ar.closeArchiveEntry()

                    // Then each tarball.
                    transfer(controlTgzName)
                    transfer(dataTgzName)
                }
            }

            // Remove the tarballs.
            shell.rm(controlTgzName)
            shell.rm(dataTgzName)

            // The returned path points at the .deb in the parent of the package directory; only
            // the tarballs were removed.
            shell.path(debName)
        }
    }

    override val result: Path
        get() = super.result / debFileName
}
