/*
 * Builds the Debian-specific contents of a Linux package on top of the generic Linux builder. The
 * base build runs first and returns script variables, then one Shell writes the apt signing key
 * and sources file, the control file, the maintainer scripts and the conffiles list. Depends is
 * derived from DSO dependencies: libc-family sonames collapse to libc6, and the rest are looked up
 * in multiarch library paths through the Debian index. Libraries that do not resolve only produce
 * warnings, and controlFile is set only once writeControlFile has run.
 */
package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.traceElapsed
import hydraulic.conveyor.config.models.Icon
import hydraulic.shell.Shell
import hydraulic.shell.Shell.HardLinkDiskUsageMode
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.io.path.relativeTo

import org.tinylog.kotlin.Logger

class DebianPackageContentsBuilder(
    private val fsRoot: Path,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    files: Path,
    private val progress : Progress.Consumer,
    private val cpu : CPUArchitecture,
    private val debianIndex : DebianIndexAccess,
    icons: List<Icon>
) : LinuxPackageContentsBuilder(config, files, icons) {

    /**
     * Reading this before build has reached writeControlFile throws, because it is lateinit and
     * has no value until then.
     */
    lateinit var controlFile: String

    override fun build(fsRoot: Path): Map<String, String?> {
        // These variables from the base build are used as substitutions in the package scripts and
        // supply the nginx and Apache config names, then they are returned unchanged.
        val vars = super.build(fsRoot)
        // use closes the shell even if a step throws. Apt files are written before the control
        // files.
        Shell(fsRoot).use { shell ->
            shell.createAptFiles()
            shell.createDebianControlFiles(progress, vars)
        }
        return vars
    }

    private fun Shell.createAptFiles() {
        // Copy the repo signing key.
        val keyFileRel = "etc/apt/trusted.gpg.d/${config.longFsname}.asc"
        // Signed-By below reuses this relative path with a leading slash, so apt looks for the key
        // where the package installs it.
        write(keyFileRel, config.pgpSigner.publicKeyText).chmod("rw-r--r--", "")

        // Produce an apt sources file.
        check(config.repoBaseURL.toString().endsWith('/'))
        // The trailing slash checked above matters because "Suites: ./" makes apt treat the URI as
        // a flat repository.
        val sourceSpec =
        """
            Types: deb
            URIs: ${config.repoBaseURL}
            Suites: ./
            Signed-By: /$keyFileRel
        """.trimIndent()
        write("etc/apt/sources.list.d/${config.longFsname}.sources", sourceSpec).chmod("rw-r--r--", "")
    }

    private fun Shell.createDebianControlFiles(tracker: Progress.Consumer, packageScriptVars: Map<String, String?>) {
        // Sets iterate in no fixed order, so {libc6, libx11-6} may join as "libx11-6, libc6".
        writeControlFile(calculateDependencies(tracker, dir()).joinToString(", "))

        for (scriptName in listOf("postinst", "postrm", "preinst", "prerm")) {
            // Script names with no configured script are skipped, so no file is written for them.
            val script = config.linux.debianPackageScript(scriptName) ?: continue
            writePackageScripts(packageScriptVars, scriptName, script)
        }

        writeConfFiles(packageScriptVars["NGINX_CONFIG_FILE"], packageScriptVars["APACHE_CONFIG_FILE"])
    }

    private fun Shell.writeConfFiles(nginxConfig: String?, apacheConfig: String?) {
        // There are three cases: with no confDir there are no conffiles, an existing directory is
        // walked and filtered, and a missing directory is accepted only when it is the default
        // "conf", otherwise it is a UserError.
        val confFiles = if (config.linux.confDir != null) {
            (fsRoot / installPath / config.linux.confDir!!).let { d ->
                if (d.exists())
                    // Paths are made relative to fsRoot. The walk also visits d itself, and use
                    // closes the stream.
                    Files.walk(d).use { stream ->
                        stream
                            .filter(DebianPackageContentsBuilderWriteConfFilesConfigurationFilesListClosure1x1)
                            .map { it.relativeTo(fsRoot).toString() }
                            .toList()
                    }
                else if (config.linux.confDir == "conf")
                    emptyList() // We failed to find it by default, and that's okay.
                else
                    throw UserError("Requested conf files directory ${config.linux.confDir} does not exist.")
            }
        } else
            emptyList()
        // Plain string concatenation adds no separator, so nginxDir and apacheDir must already end
        // with one.
        val nginxConfFiles = nginxConfig?.let { listOf("$nginxDir$it") } ?: emptyList()
        val apacheConfFiles = apacheConfig?.let { listOf("$apacheDir$it") } ?: emptyList()
        val allConf = confFiles + nginxConfFiles + apacheConfFiles
        // No conffiles file is written when the list is empty.
        if (allConf.isNotEmpty()) {
            writeDebianFile("conffiles", allConf.joinToString("\n", transform = DebianPackageContentsBuilderWriteConfFilesClosure))
        }
    }

    private fun calculateDependencies(tracker: Progress.Consumer, fsRoot: Path): Set<String> {
        // Maps each needed soname to the libraries that need it. The map is mutable so that
        // resolved entries can be removed, which leaves only unresolved ones to warn about.
        val allDependencies = findDSODependencies(tracker, fsRoot)
            .groupBy { it.dependsOn }
            .mapValues { (_, deps) ->
                deps.map { it.library }
            }
            .toMutableMap()
        Logger.trace(DebianPackageContentsBuilderCalculateDependenciesClosure(allDependencies))
        val result = HashSet<String>()

        // Deal with libc and friends.
        val libcAliases: List<String> = listOf(
            "libc.so.6",
            "libdl.so.2",
            "librt.so.1",
            "libpthread.so.0",
            "libm.so.6",
            "ld-linux-x86-64.so.2"
        )
        for (alias in libcAliases) {
            // remove returns null for absent aliases. Because result is a set, libm.so.6 plus
            // libpthread.so.0 still gives just {"libc6"}.
            if (allDependencies.remove(alias) != null)
                result += "libc6"
        }
        if (allDependencies.isEmpty())
            // If only libc-family libraries were needed, the index scan is skipped.
            return result

        // Now map the remaining library dependencies to package names.
        val filesWanted = allDependencies.keys.flatMap { library ->
            val arch = when (cpu) {
                CPUArchitectures.AMD64 -> "x86_64"
                CPUArchitectures.AARCH64 -> "aarch64"
                CPUArchitectures.X86 -> "i386"
                else -> throw IllegalStateException("Unknown CPU architecture $cpu")
            }
            // For AMD64 and libX11.so.6 this yields lib/x86_64-linux-gnu/libX11.so.6 and
            // usr/lib/x86_64-linux-gnu/libX11.so.6.
            listOf(
                // Check the standard multiarch library directories.
                "lib/$arch-linux-gnu/$library",
                "usr/lib/$arch-linux-gnu/$library",
            )
        }.toSet()
        val libToPkg = traceElapsed("Index scan") { debianIndex.scan(filesWanted, progress) }

        // Most libs will be present as nested directories, so
        // make sure that if there are multiple paths for a library, we pick the shortest, so it'll be /lib/.
        val filenameToShortestPath = libToPkg.keys
            .groupBy { it.substringAfterLast('/') }
            .map { (filename, paths) ->
                val shortestPaths = paths.sortedWith(DebianPackageContentsBuilderCalculateDependenciesLambdaInlinedSortedByClosure14x1<String>())
                if (shortestPaths.size > 1) Logger.trace(DebianPackageContentsBuilderCalculateDependenciesFileNamesToShortestPathsClosure1x1(shortestPaths))
                // The first path after sorting with the comparator wins.
                val selected = shortestPaths.first()
                filename to selected
            }
            .toMap()
        Logger.trace(DebianPackageContentsBuilderCalculateDependenciesClosure2(filenameToShortestPath))
        // The !! cannot fail because every path came from libToPkg's keys. Several packages become
        // Depends alternatives separated by " | ".
        val libsToPkg = filenameToShortestPath.mapValues { (_, path) -> libToPkg[path]!!.joinToString(" | ", transform = DebianPackageContentsBuilderCalculateDependenciesFileNamesToPackagesClosure1x1) }

        // Drop the libraries that were resolved to packages and warn about the rest.
        for (lib in libsToPkg.keys)
            allDependencies.remove(lib)
        for ((lib, consumers) in allDependencies) {
            // Listing a library in ignoreDanglingDependencies only silences the warning, and no
            // dependency is added either way.
            if (lib !in config.linux.ignoreDanglingDependencies) {
                PrintUtils.printWarning(
                    "Library $lib required by ${consumers.joinToString()} isn't in inputs " +
                            "nor any known package, no dependency will be added."
                )
            }
        }
        // toSet drops duplicate alternative strings before they are merged with libc6.
        result += libsToPkg.values.toSet()
        Logger.trace(DebianPackageContentsBuilderCalculateDependenciesClosure3(result))
        return result
    }

    private fun Shell.writePackageScripts(vars: Map<String, String?>, scriptName: String, script: String) {
        var content = script.trimIndent().trim() + "\n"
        // The shebang check runs after trimming, so leading blank lines do not make it fail.
        UserError.verify(content.startsWith("#!"), "Package script $scriptName doesn't start with a shebang line.")
        for ((key, value) in vars)
            // %KEY% placeholders are replaced, and a null value becomes empty text. Placeholders
            // with no matching variable stay as they are.
            content = content.replace("%$key%", value ?: "")
        writeDebianFile(scriptName, content)
    }

    /** Generate the `DEBIAN/control` file. */
    private fun Shell.writeControlFile(dependencies: String) {
        // Integer division truncates, so 5000000 gives 4882.
        val vars = mapOf(
            "Depends" to dependencies,
            "Version" to config.versionString,
            "Installed-Size" to "${du(fsRoot, hardLinks = HardLinkDiskUsageMode.INCLUDED) / 1024}",
            "Built-With" to "Hydraulic Conveyor",
            "Architecture" to cpu.debianName
        )
        val content = config.linux.debianControlFile(vars)
        writeDebianFile("control", content)
        controlFile = content
    }

    /**
     * Every DEBIAN file gets exactly one trailing newline and mode r-xr-xr-x, which keeps the
     * maintainer scripts executable.
     */
    private fun Shell.writeDebianFile(name: String, content: String): Path =
        write(fsRoot / "DEBIAN" / name, content.trimIndent() + "\n").also { it.chmod("r-xr-xr-x", "") }
}
