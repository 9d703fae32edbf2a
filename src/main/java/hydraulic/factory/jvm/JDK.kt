package hydraulic.factory.jvm

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.reader

/** A JDK or JDK image on disk, described by its `release` file. */
class JDK private constructor(
    /** JAVA_HOME. */
    val path: Path?,
    /** The `X.jdk` directory around a macOS JDK, if it has one. */
    val bundleRoot: Path?
) : Gettable {
    private val release = Properties().apply { path!!.resolve("release").reader().use(::load) }
    private fun releaseValue(key: String) = checkNotNull(release.getProperty(key)) { "No $key in $path/release" }.removeSurrounding("\"")

    val javaVersion: Runtime.Version = Runtime.Version.parse(releaseValue("JAVA_VERSION"))

    val machine: Machine = Machine.of(
        when (releaseValue("OS_NAME")) {
            "Darwin" -> OperatingSystems.macOS
            "Windows" -> OperatingSystems.Windows
            else -> OperatingSystems.Linux
        },
        checkNotNull(CPUArchitecture.from(releaseValue("OS_ARCH"))) { "Unknown OS_ARCH in $path/release" }
    )

    /** The JMOD files, for linking; empty for a JDK image without them. */
    val modulesForLinking: List<String> =
        path!!.resolve("jmods").takeIf { it.isDirectory() }?.listDirectoryEntries("*.jmod")?.map { it.toString() }?.sorted() ?: emptyList()

    override val pathToGet: Path get() = bundleRoot ?: path!!

    override fun toString() = "Java $javaVersion for $machine at $pathToGet"

    companion object {
        /** Finds the JDK at [path], in its `Contents/Home`, or a few levels below. */
        fun detect(path: Path): JDK {
            val home = sequenceOf(path, path.resolve("Contents/Home")).firstOrNull { it.resolve("release").isRegularFile() }
                ?: Files.walk(path, 4).use { walk -> walk.filter { it.resolve("release").isRegularFile() }.findFirst().orElse(null) }
                ?: throw IllegalArgumentException("No JDK was found in $path (there is no release file).")
            val bundle = if (home.endsWith("Contents/Home")) home.parent.parent else null
            return JDK(home, bundle)
        }
    }
}
