/*
 * Assembles the file tree of a Linux package under a root directory, using an already built app
 * and the package settings supplied through ConfigAccess. build hard-links the app into the
 * install path, deletes ELF files not built for Linux, marks bin entries executable, writes
 * desktop, AppStream, systemd and web server files, creates symlinks, then clears group write
 * bits. It returns the names of the generated units and site files. findDSODependencies is a
 * separate pass that walks a root for Linux ELF binaries and reports the shared libraries each one
 * needs that the package does not ship itself.
 */
package hydraulic.conveyor.linux

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.unixFlavorFromELF
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import net.fornwall.jelf.ElfFile
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * This class copies files into a directory tree and then creates some extra files considered useful/important for a Linux
 * app.
 */
open class LinuxPackageContentsBuilder(
    protected val config: ConfigAccess,
    /** The path where you can find the files the package will be made from */
    private val files: Path,
    private val icons: List<Icon>
) {
    /**
     * The configured prefix must be absolute, and the leading slash is dropped so it resolves
     * under the package root: "/usr" becomes "usr". An empty value fails on the index, and a
     * relative one fails the check.
     */
    protected val prefix: String by lazy {
        config.prefix.also {
            check(it[0] == '/')
        }.drop(1)
    }
    /**
     * Same rule as prefix: "/opt/app" becomes "opt/app", the directory the app files are linked
     * into.
     */
    protected val installPath: String by lazy {
        config.installPath.also {
            check(it[0] == '/')
        }.drop(1)
    }
    /**
     * Relative path of the link that maybeRelocateConf places in /etc.
     */
    private val etcPathRelative: String by lazy { "etc/" + config.longFsnameDir }

    /**
     * Both web server directories are relative, with a trailing slash, and are resolved against
     * the shell's directory.
     */
    protected val nginxDir: String by lazy(LinuxPackageContentsBuilderNginxDirClosure2)
    protected val apacheDir: String by lazy(LinuxPackageContentsBuilderApacheDirClosure2)

    /**
     * Settings the builder reads; versionString is the only member with a body here.
     */
    interface ConfigAccess {
        val prefix: String
        val installPath: String
        val longFsname: String
        val longFsnameDir: String
        val vendor: String?
        val version: String
        val revision: Int
        val linux: LinuxConfig
        val http: HTTPServerConfig?
        val repoBaseURL: URI
        val compressionLevel: AppConfig.CompressionLevel
        val pgpSigner: PGPClearSigner

        val versionString: String
            get() {
                // The revision is appended only when positive: version "1.2" with revision 3 gives
                // "1.2-3", and with revision 0 gives "1.2".
                val s = if (revision > 0) "$version-$revision" else version
                if (!isVersionStringOK(s))
                    throw UserError("""
                        Linux package version `$s` is invalid. Version strings must obey these rules:
                        
                        • If there's a dash, that separates the version from the optional revision.
                        • Both version and revision may consist of a digit then digits, letters and . + ~ 
                    """.trimIndent())
                return s
            }
    }

    /**
     * Creates the package's directory tree under [fsRoot] and returns environment values naming the generated
     * service units and web server configuration files.
     */
    open fun build(fsRoot: Path): Map<String, String?> {
        // Every relative path written below resolves against the Shell's directory.
        Shell(fsRoot).use { shell ->
            with(shell) {
                var applicationData = shell.dir() / fsRoot / installPath
                // createDirectories returns the path, so applicationData holds the directory that
                // now exists.
                applicationData = Files.createDirectories(applicationData)
                shell.hardLink(files, applicationData)

                // Deletion runs on the freshly linked copy, before any later step inspects or
                // chmods it.
                deleteNonLinuxFiles(applicationData)
                shell.markBinariesAsExecutable(applicationData)
                shell.maybeCreateDesktopMetadata()

                // Values stay null when nothing of that kind was generated.
                val environment = HashMap<String, String?>()
                // A space separated list of unit file names, or null when no services are
                // configured.
                environment["SERVICE_NAMES"] = shell.createServiceUnits()
                environment["NGINX_CONFIG_FILE"] = shell.createNginxConfig()
                environment["APACHE_CONFIG_FILE"] = shell.createApacheConfig()

                shell.createSymLinks()

                // Stop following symlinks before changing permissions.
                shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW

                // From this point, links with absolute targets such as /opt/app/conf are no longer
                // followed into the host file system.
                Logger.debug(LinuxPackageContentsBuilderBuildClosure1x1(shell.dir()))

                // Remove group write bits.
                shell.chmod(".", "g-w", "g-w")

                return environment
            }
        }
    }

    private enum class LinuxExecutable {
        ELF,
        SCRIPT,
    }

    /**
     * Returns ELF for an ELF file whose flavour is linux, SCRIPT for a file starting with "#!",
     * and null otherwise, including for directories and files shorter than two bytes.
     */
    private fun isExecutableOnLinux(path: Path): LinuxExecutable? {
        if (!Files.isRegularFile(path))
            return null

        if (isELF(path) && unixFlavorFromELF(path) == "linux")
            return LinuxExecutable.ELF

        // An ELF file of another flavour also reaches this read; its first bytes are not "#!", so
        // it yields null.
        val magic = Files.newInputStream(path).use { it.readNBytes(2) }
        if (magic.size < 2)
            return null

        if (magic[0] == '#'.code.toByte() && magic[1] == '!'.code.toByte())
            return LinuxExecutable.SCRIPT

        return null
    }

    /**
     * A file shorter than four bytes reads fewer bytes and so never matches the magic number.
     */
    private fun isELF(path: Path) = Files.isRegularFile(path) && Files.newInputStream(path).use { it.readNBytes(4) }.contentEquals(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()))

    /**
     * Only the entries that ls returns for the bin directory are changed; an install tree with no
     * bin directory is left as it is.
     */
    private fun Shell.markBinariesAsExecutable(appPath: Path) {
        val binDir = path("$appPath/bin")
        if (Files.notExists(binDir))
            return
        for (f in ls("$appPath/bin"))
            chmod(f, "+x", "")
    }

    /** Deletes ELF files that aren't Linux executables. */
    private fun deleteNonLinuxFiles(dir: Path) {
        // Any ELF file that isExecutableOnLinux rejects is deleted, for example a macOS or Windows
        // flavoured binary.
        Files.walk(dir).use { files ->
            files.filter { isELF(it) && isExecutableOnLinux(it) == null }.forEach(LinuxPackageContentsBuilderDeleteNonLinuxFilesClosure1x2)
        }
    }

    /** Creates the .desktop file, icons and AppStream metadata. */
    private fun Shell.maybeCreateDesktopMetadata() {
        // Without icons nothing is written: no .desktop file, no icons and no AppStream file.
        if (icons.isEmpty()) return

        write(dir() / prefix / "share" / "applications" / config.linux.desktopFile.fileName,
            config.linux.desktopFile.content.trimIndent())

        for (icon in icons) {
            // An icon of size 64 goes to share/icons/hicolor/64x64/apps/<longFsname>.png under the
            // prefix.
            val size = "${icon.size}x${icon.size}"
            cp(icon.path, "${dir()}/$prefix/share/icons/hicolor/$size/apps/${config.longFsname}.png")
        }

        write("${dir()}/$prefix/share/metainfo/${config.linux.appstream.fileName}", config.linux.appstream.content)
    }

    private fun Shell.createNginxConfig(): String? {
        // No file is written when there is no HTTP config or no nginx text; the result is the file
        // name only, such as "<longFsname>.conf".
        val nginxConf = config.http?.nginx ?: return null
        // A port of zero also suppresses the site file.
        if (config.http?.port == 0) return null
        return write(dir() / nginxDir / "${config.longFsname}.conf", nginxConf.trimIndent()).fileName.toString()
    }

    private fun Shell.createApacheConfig(): String? {
        // Follows the same rules as createNginxConfig, writing to the Apache directory instead.
        val apacheConf = config.http?.apache ?: return null
        if (config.http?.port == 0) return null
        return write(dir() / apacheDir / "${config.longFsname}.conf", apacheConf.trimIndent()).fileName.toString()
    }

    private fun Shell.createServiceUnits(): String? {
        val services = config.linux.services
        if (services.isEmpty()) return null
        // Units go under the prefix, for example usr/lib/systemd/system when the prefix is "/usr".
        val dir = dir() / prefix / "lib/systemd/system"
        val names = mutableListOf<String>()
        for (service in services) {
            names.add(service.fileName)
            write(dir / service.fileName, service.content.trimIndent())
        }
        return names.joinToString(" ")
    }

    /**
     * Places symlinks in the right places: links the configuration directory into /etc and adds the symlinks
     * requested in the Linux config.
     */
    protected open fun Shell.createSymLinks() {
        // The /etc link is made before the requested ones, so a requested link on the same path
        // finds it and deletes it with a warning.
        maybeRelocateConf()
        addExtraRequestedSymlinks()
    }

    private fun Shell.addExtraRequestedSymlinks() {
        for ((linkPathWithinControlledRoot, linkTarget) in config.linux.symlinks) {
            // Entries with a blank target are skipped silently.
            if (linkTarget.isNotBlank()) {
                try {
                    // A link path starting with "/" is placed relative to the package root; any
                    // other path is placed relative to the install path.
                    val absLinkPath =
                        if (linkPathWithinControlledRoot.startsWith('/')) {
                            dir() / linkPathWithinControlledRoot.drop(1)
                        } else {
                            dir() / installPath / linkPathWithinControlledRoot
                        }
                    // An existing entry, such as a file hard-linked from the app, is replaced by
                    // the link.
                    if (Files.exists(absLinkPath)) {
                        PrintUtils.printWarning("An entry for the symlink $linkPathWithinControlledRoot already exists in the working directory, deleting.")
                        rm(absLinkPath)
                    }
                    // Missing parent directories of the link are created first.
                    Files.createDirectories(absLinkPath.parent)

                    // On Windows, absolute targets are given a drive prefix and backslashes.
                    val target = if (linkTarget.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows())
                        "c:\\" + linkTarget.replace('/', '\\')
                    else
                        linkTarget
                    Logger.debug(LinuxPackageContentsBuilderAddExtraRequestedSymlinksClosure(absLinkPath, target))
                    // For example, a target "/opt/app/bin/tool" becomes "c:\opt\app\bin\tool" when
                    // running on Windows; relative targets are kept unchanged.
                    val targetPath = Paths.get(target)
                    Files.createSymbolicLink(absLinkPath, targetPath)
                } catch (e: FileAlreadyExistsException) {
                    // The exception is reported as a user error naming the configured link path.
                    throw UserError("A requested symlink name already exists in one of the inputs: $linkPathWithinControlledRoot")
                }
            }
        }
    }

    private fun Shell.maybeRelocateConf() {
        // Nothing happens when no confDir is set or when that directory does not exist in the
        // install tree.
        val linkName = config.linux.confDir ?: return
        val conf = dir() / installPath / linkName
        if (!Files.isDirectory(conf)) return
        val link = dir() / etcPathRelative
        Files.createDirectories(link.parent)
        // With installPath "opt/app" and confDir "conf", the /etc link points to the absolute path
        // /opt/app/conf.
        val target = Paths.get("/$installPath/$linkName")
        Files.createSymbolicLink(link, target)
    }

    /**
     * Finds the Linux ELF files, then returns one Dependency for each needed library that the
     * package does not ship.
     */
    internal fun findDSODependencies(tracker: Progress.Consumer, fsRoot: Path): Set<Dependency> {
        val elfFiles = findELFFiles(fsRoot)
        Logger.debug(LinuxPackageContentsBuilderFindDSODependenciesClosure(elfFiles))
        return readLibraryDependencies(elfFiles, tracker)
    }

    /** Finds the Linux ELF executables under [fsRoot]. */
    private fun findELFFiles(fsRoot: Path): Set<Path> {
        // Only files classified as Linux ELF are kept; scripts and other ELF flavours are dropped.
        Files.walk(fsRoot).use { walk ->
            return walk.parallel().filter {
                isExecutableOnLinux(it) == LinuxExecutable.ELF
            }.toList().toSet()
        }
    }

    /**
     * Given a set of ELF files, read their library dependencies, leaving out libraries shipped in the package.
     */
    private fun readLibraryDependencies(elfFiles: Set<Path>, tracker: Progress.Consumer): Set<Dependency> {
        // With no ELF files, no progress report is created.
        if (elfFiles.isEmpty()) return emptySet()

        // File names of the found binaries, used to decide which needed libraries the package
        // supplies itself.
        val inPackage = elfFiles.map { it.fileName.toString() }.toSet()
        // The report's total is the number of ELF files.
        val emitter = ProgressEmitter(ProgressReport("Reading ELF library dependencies", elfFiles.size), tracker)
        return emitter.use {
            // Each ELF file is parsed in parallel; the dynamic section's needed entries are the
            // library names requested from the loader.
            val deps = elfFiles.parallelStream().flatMap<Dependency> { elfPath: Path ->
                val elf =
                    Files.newInputStream(elfPath).use { fis -> ElfFile.from(fis) }
                val linuxArch = getLinuxCPUArch(elf)

                // A file whose machine code has no mapping contributes no dependencies.
                if (linuxArch == null) {
                    // Unsupported architecture: no dependencies are reported.
                    emptyList<Dependency>().stream()
                } else {
                    val rawDeps = elf.dynamicSection.neededLibraries
                    // A needed name counts as shipped when a packaged file name starts with it, so
                    // "libfoo.so" matches "libfoo.so.1".
                    val filterDeps = rawDeps.filterNot { libName ->
                        inPackage.any { f -> f.startsWith(libName) }
                    }
                    Logger.debug("${elfPath.fileName} needs ${filterDeps.joinToString(", ")}")
                    filterDeps.map { dep -> Dependency(elfPath.fileName.toString(), dep) }
                        .stream()
                }
            }.peek(LinuxPackageContentsBuilderReadLibraryDependenciesClosure1x2(emitter))
            // The emitter is closed by use after the stream has been collected.
            deps.toList().toSet()
        }
    }

    /**
     * library is the file name of the binary and dependsOn is the needed library name taken from
     * it.
     */
    internal class Dependency(val library: String, val dependsOn: String)

    /** Maps the ELF machine type to a Linux architecture name, or null if it isn't supported. */
    private fun getLinuxCPUArch(elfFile: ElfFile): String? =
        when (elfFile.e_machine.toInt()) {
            /**
             * Machine codes map to Debian style architecture names, for example x86-64 maps to
             * "amd64" and AArch64 to "arm64".
             */
            ElfFile.ARCH_i386 -> {
                "i386"
            }
            ElfFile.ARCH_ARM -> {
                "arm"
            }
            ElfFile.ARCH_X86_64 -> {
                "amd64"
            }
            ElfFile.ARCH_AARCH64 -> {
                "arm64"
            }
            else -> {
                // Any other machine code is logged and mapped to null.
                Logger.debug(LinuxPackageContentsBuilderGetLinuxCPUArchClosure(elfFile))
                null
            }
        }
    companion object {
        /** Returns true if the given String is a valid Linux package version. */
        internal fun isVersionStringOK(versionString: String): Boolean {
            // Versions made only of zero components are rejected.
            if (versionString.split(".").all { it == "0" }) return false
            // "0", "0.0" and "0.0.0" are rejected before the regex is consulted; "1.0" and "0-1"
            // pass on to the regex.
            return linuxVersionRegex.matchEntire(versionString) != null
        }
    }
}
