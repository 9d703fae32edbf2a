/*
 * Downloads a full JDK for the host machine, with the same feature version as the JDK detected
 * among the JVM inputs. LinkJVMComponent runs jlink from this JDK's bin directory. The cache key
 * is built from the two download URLs, so changing the version, host or API base gives a new
 * entry. build tries the general-availability release and falls back to early access on a 404. It
 * then unpacks the single downloaded archive and deletes it.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

/**
 * Downloads and caches a full AdoptOpenJDK release matching the major version of the detected JDK,
 * for the host machine.
 */
@MachineScope
class LinkerJDKTask(build: ConveyorBuild, private val jdkInputs: JDKInputsTask) : CachedBuildTask<JDK>(build, 2) {
    /**
     * This requires detectedJDK to be non-null. cacheKey and build both check that before anything
     * reads ver, so 17.0.2 gives 17.
     */
    private val ver by lazy { jdkInputs.detectedJDK!!.javaVersion.feature() }

    override val usesNetwork get() = true

    /**
     * This is the host, not the target machine, because the download only has to run jlink
     * locally.
     */
    private val machine get() = Machine.current()

    private val arch: String get() = when (machine.cpu) {
        CPUArchitectures.AMD64 -> "x64"
        CPUArchitectures.AARCH64 -> "aarch64"
        CPUArchitectures.X86 -> "x86"
        else -> error("Unsupported CPU architecture ${machine.cpu.displayName}")
    }

    /**
     * The base URL can be overridden with a system property. Version 17, GA and x64 give
     * ".../v3/binary/latest/17/ga/<os identifier>/x64/jdk/hotspot/normal/adoptopenjdk".
     */
    private fun url(eaOrGA: String) = System.getProperty("conveyor.linker-jdk-api", "https://api.adoptopenjdk.net/") + "v3/binary/latest/$ver/$eaOrGA/${machine.os.identifier}/$arch/jdk/hotspot/normal/adoptopenjdk"

    private val ga get() = url("ga")
    private val ea get() = url("ea")

    /**
     * With no detected JDK, a constant key avoids evaluating ver and the URLs.
     */
    override val cacheKey get() = if (jdkInputs.detectedJDK != null) {
        """
                Download Java $ver for host machine ${Machine.current()} from Adoptium API:
                General Availability: $ga
                Early Access: $ea
            """.trimIndent()
    } else {
        "Unavailable due to bad JVM inputs."
    }
    override val displayName get() = "JLink for ${machine.os}"

    override fun summarizeDependency(dependency: Summarizable): String {
        // Only the major version of the inputs affects this task, so only that is reported.
        return when (dependency) {
            is JDKInputsTask -> dependency.detectedJDK?.let { "Java major version " + it.javaVersion.feature() } ?: "<no detected JDK>"
            else -> super.summarizeDependency(dependency)
        }
    }

    override fun build(shell: Shell) {
        if (jdkInputs.detectedJDK == null)
            throw UserError("No JDK could be detected in the resolved JVM inputs.")

        downloadAdoptOpenJDK(shell)
    }

    override fun loadFrom(cacheEntry: Path): JDK {
        return runCatching {
            // The cache entry may point directly at the JDK image, or at a directory holding it as its single
            // entry. Try the former first and fall back on the latter.
            JDK.detect(cacheEntry)
        } .getOrElse {
            JDK.detect(cacheEntry.getSingleEntry())
        }
    }

    private fun downloadAdoptOpenJDK(shell: Shell) {
        // Pass the progress through, but with the last word of the message dropped.
        val progressTracker = shell.progressTracker
        shell.trackProgressWith {
            // The message "a b c" is reported as "a b", a message without spaces is unchanged, and
            // null stays null.
            progressTracker.accept(it.immutableReport().withMessage(it.message?.substringBeforeLast(" ")))
        }
        try {
            // Only a 404 from the GA URL triggers the EA attempt; any HTTP error from either
            // attempt becomes a UserError that carries its status code.
            try { shell.wget(ga) } catch (e: Shell.HttpException) { if (e.statusCode == 404) { shell.wget(ea) } else throw e }
        } catch (e: Shell.HttpException) { throw UserError("Could not locate a linker JDK for Java $ver - is this a valid major version? [${e.statusCode}]")}
        // The download must leave exactly one file in the working directory; otherwise the error
        // lists what was found.
        val archive = try { shell.ls().single() } catch (e: Exception) { error("The downloaded AdoptOpenJDK archive doesn't seem to follow the expected format. Found:\n" + shell.ls().bulletedList()) }
        // The option is set before unzip so that the extraction uses it.
        shell.extractOptions.skipSingleRoot = true
        shell.unzip(archive, shell.dir())
        // Removing the archive leaves only the extracted JDK in the cached directory.
        Files.delete(archive)
    }
}
