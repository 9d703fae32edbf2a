/*
 * Links a runtime image with jlink for one target machine and caches the result on disk. The jlink
 * binary comes from the JDK that LinkerJDKTask downloaded. The JDK, module paths and base flags
 * come from a request callback, which is read lazily. The same quoted flag string goes into both
 * the cache key and the jlink command line, so a flag change gives a new cache entry. On macOS,
 * build reshapes the output into a bundle layout, and loadFrom detects the JDK from the cache
 * entry's single child.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.io.File
import java.nio.file.Path
import kotlin.io.path.div

class LinkJVMComponent(
    private val appConfig: AppConfig,
    private val linkerJDKTask: LinkerJDKTask,
    private val machine: Machine,
    private val type: String,
    private val requestCallback: () -> Request
) : BuildTask, DiskCacheable<JDK> {
    /** Cache format version; bump it to invalidate previously cached results. */
    override val version = 1

    private val jvmInputs = appConfig.jvm.inputsFor(machine)
    /**
     * The task is unavailable when the config returns null or an empty input list for this
     * machine.
     */
    override val unavailability: BuildTask.Unavailable? get() = if (jvmInputs.isNullOrEmpty()) {
        BuildTask.Unavailable("No JVM inputs for $machine")
    } else null

    /** The build request is only obtained from the callback when first needed. */
    private val request by lazy { requestCallback() }

    /**
     * Each flag is wrapped in single quotes, so [--strip-debug, --no-man-pages] becomes
     * "'--strip-debug' '--no-man-pages'".
     */
    private val inputInvariantFlagsStr: String get()
    = (request.jlinkFlagsBase + appConfig.jvm.jlinkFlags).joinToString(" ") { "'$it'" }

    /**
     * The key covers the type, Java version, machine and flags, but not the module paths or the
     * output location.
     */
    override val cacheKey: String get() {
        return """
        Linking a $type for Java ${request.jdk.javaVersion} targeting $machine
        
        $ jlink $inputInvariantFlagsStr
        """.trimIndent()
    }

    override val displayName get() = "Linked $type ${extraData["display-label"]}"

    interface Request {
        val jdk: JDK
        val modulePaths: Set<Path>
        val jlinkFlagsBase: List<String>
    }

    override fun build(shell: Shell) {
        runJLink(shell)
    }

    fun runJLink(shell: Shell): Path {
        // Precondition: releaseFileFlag builds its MODULES entry from this same list.
        check(request.jdk.modulesForLinking.isNotEmpty())

        val outPath = shell.path("jdk")
        // Module paths are joined with the platform separator, ':' on Unix and ';' on Windows,
        // inside a single quoted argument.
        val args = "-v --module-path '${request.modulePaths.joinToString(File.pathSeparator)}' --output '$outPath' --release-info '$releaseFileFlag' $inputInvariantFlagsStr"

        val capture = arrayListOf<String>()
        try {
            // Capture the output so that a failure can be reported with the first line of jlink's output.
            shell.runOptions.logWarningOnFailure = false
            // The linker JDK task must already have a result, because its path is dereferenced
            // with !!.
            shell("${linkerJDKTask.result.path!! / "bin" / "jlink"} $args >arg:1 >log:trace", capture)
        } catch (e: SubprocessFailed) {
            // The first captured line, with any "Error: " prefix removed, becomes the message, or
            // "<no output>" when nothing was captured.
            val error = capture.firstOrNull()?.removePrefix("Error: ") ?: "<no output>"
            // This one jlink error is turned into a UserError, while every other failure becomes a
            // LinkException.
            if ("differs to expected hash" in error) {
                throw UserError("Sorry, when using JDK11 Conveyor only supports 11.0.16 or higher due to a JMOD format change released in that version. Please switch to a newer JDK11 build.");
            }
            throw LinkException("Could not link: $error", e)
        }

        // On macOS, wrap the JDK image in a bundle layout and return the path inside it.
        if (request.jdk.machine.os == OperatingSystems.macOS) {
            shell.cd("macjdk")
            // An executable Contents/MacOS directory is created next to Info.plist.
            shell.chmod(shell.mkdir("Contents/MacOS"), "", "+x")
            shell.write("Contents/Info.plist", appConfig.jvm.mac.plist)
            // Moving the jlink output into Contents/Home and then renaming macjdk to jdk leaves
            // the top-level directory named jdk, as in the non-mac case.
            shell.mv(outPath, "Contents/Home")
            shell.cd("..")
            shell.mv("macjdk", "jdk")

            // outPath has been moved by this point, so the returned path points into the bundle
            // instead.
            return shell.dir() / "jdk" / "Contents" / "Home"
        }

        return outPath
    }

    private val releaseFileFlag: String get() {
        // Entries added to the linked image's release file.
        val modules = request.jdk.modulesForLinking.joinToString(" ") { Path.of(it).last().toString().removeSuffix(".jmod") }
        val javaVersion = request.jdk.javaVersion.toString()
        val os = when (request.jdk.machine.os) {
            OperatingSystems.macOS -> "Darwin"
            OperatingSystems.Linux -> "Linux"
            OperatingSystems.Windows -> "Windows"
            else -> error("Unreachable: ${request.jdk.machine.os}")
        }
        val arch = request.jdk.machine.cpu.identifier
        // For example: "add:MODULES=java.base
        // java.sql:JAVA_VERSION=17.0.2:OS_NAME=Linux:OS_ARCH=<cpu identifier>".
        return "add:" + mapOf("MODULES" to modules, "JAVA_VERSION" to javaVersion, "OS_NAME" to os, "OS_ARCH" to arch)
            .entries.joinToString(":") { "${it.key}=${it.value}" }
    }

    override fun loadFrom(cacheEntry: Path): JDK {
        return JDK.detect(cacheEntry.getSingleEntry())
    }

    class LinkException(msg: String, cause: Throwable?) : Exception(msg, cause)
}
