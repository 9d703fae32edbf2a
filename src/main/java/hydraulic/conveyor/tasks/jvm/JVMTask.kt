/*
 * Produces the JVM shipped with an app. When the imported JDK offers modules for linking, it runs
 * jlink over a module list built from the app's explicit modules, the bundled launcher and control
 * JARs, and configured or detected JDK modules. Otherwise it returns the imported JDK unchanged.
 * The lazy module list feeds both the jlink flags and the module path set, which a
 * LinkJVMComponent reads through a request object. useJLink is checked in build, pathToGet,
 * loadFrom, cacheKey and version, so caching follows the same branch as building.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.xxhash64
import java.nio.file.Path
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

/** Prepares the distribution JVM, either by linking it with jlink or by using the JDK from the inputs as is. */
@MachineScope
class JVMTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val jdkInputs: JDKInputsTask,
    machine: Machine,
    private val processedJarsTask: ProcessedJarsTask
) : CachedBuildTask<JDK>(build, 4) {

    // The module names to link, and whether the control module was added to them.
    private val modules: Pair<List<String>, Boolean> by lazy {
        val moduleNames = arrayListOf<String>()

        // Going through a set drops duplicate explicit module names before they are added.
        val allExplicitModuleNames = processedJarsTask.result.explicitModules.map { it.descriptor().name() }.toSet()
        moduleNames.addAll(allExplicitModuleNames.toList())

        moduleNames.add("hydraulic.conveyor.launcher")

        // Add the control module unless the app already ships it.
        val enableConveyorControl = !allExplicitModuleNames.contains("dev.hydraulic.conveyor.control")
        if (enableConveyorControl)
            moduleNames.add("dev.hydraulic.conveyor.control")

        val mods = appConfig.jvm.modules
        // The entry "detect" expands to the jdeps-detected JDK modules in sorted order and fails
        // if detection was not run; any other entry is added as written.
        val modulesToAdd = mods.flatMap { mod ->
            (if (mod == "detect") checkNotNull(processedJarsTask.result.requiredJDKModules) { "'detect' in modules list but jdeps wasn't run." }.toSortedSet() else setOf(mod))
        }
        moduleNames.addAll(modulesToAdd)

        // jdk.accessibility is added when java.desktop is either listed or detected.
        if ("java.desktop" !in moduleNames && processedJarsTask.result.requiredJDKModules?.contains("java.desktop") != true) {
            // Don't include if java.desktop is not there, or no detection has been run to tell us whether we need it.
        } else {
            moduleNames.add("jdk.accessibility")
        }

        // Removals with the "-" prefix are applied only after every addition, including
        // jdk.accessibility.
        Pair(ConfigReaders.applyItemRemovalsPrefixedWith(moduleNames, "-"), enableConveyorControl)
    }

    val modulePaths: Set<Path> by lazy {
        val (launcherJar, controlJar) = launcherAndControlJARs

        val jlinkModuleList = modules.first
        val addExtraModules = modules.second

        // Only explicit modules whose names survive the final list go on the module path, so
        // removing a module also drops its JAR.
        val allExplicitModules = processedJarsTask.result.explicitModules.mapNotNull {
            if (it.descriptor().name() in jlinkModuleList)
                Paths.get(it.location().get())
            else null
        }
        buildSet {
            add(launcherJar)
            // The jmods directory of the imported JDK; the !! throws if that JDK has no path.
            add(jdk.path!!.resolve("jmods"))
            addAll(allExplicitModules)
            // The control JAR is included only when the app does not ship its own control module.
            if (addExtraModules)
                add(controlJar)
        }
    }

    private val linkJVMComponent by lazy {
        LinkJVMComponent(appConfig, linkerJDK, machine, "distribution JVM") { object : LinkJVMComponent.Request {
            override val jdk: JDK get() = this@JVMTask.jdk
            override val modulePaths: Set<Path> get() = this@JVMTask.modulePaths
            override val jlinkFlagsBase: List<String> get() = this@JVMTask.jlinkFlags
        } }
    }

    /**
     * Re-evaluated on every access, and raises a UserError when the inputs detected no JDK.
     */
    private val jdk: JDK get() = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")

    /**
     * The module path offers every module, and --limit-modules then cuts the image down to the
     * computed list.
     */
    private val jlinkFlags: List<String> get() =
        listOf(
            "--strip-native-commands",
            "--no-man-pages",
            "--no-header-files",
            "--compress=1",
            "--add-modules", "ALL-MODULE-PATH",
            "--limit-modules", modules.first.joinToString(",")
        )

    val launcherAndControlJARs: Pair<Path, Path> get() {
        val filenames = listOf("launcher.jar", "control.jar")

        // The cache key embeds each bundled JAR's hash, e.g. "launcher.jar [hash], control.jar
        // [hash]", so changed resources get a new cache entry.
        val path = this.get(filenames.joinToString { "$it [${jarFingerprint(it)}]" }) { cacheEntry ->
            for (filename in filenames)
                copyResourceTo(javaClass, "/launchers/$filename", cacheEntry.resolve(filename))
        }

        val launcherJar = path.resolve("launcher.jar")
        val controlJar = path.resolve("control.jar")

        return Pair(launcherJar, controlJar)
    }

    val useJLink: Boolean get() = jdk.modulesForLinking.isNotEmpty()

    override fun build(shell: Shell) {
        if (useJLink) {
            Logger.trace { "JMods are available, using jlink to create distribution JVM." }
            linkJVMComponent.build(shell)
        } else {
            Logger.trace { "JMods are not available, just using JDK as produced by inputs." }
        }
    }

    override val pathToGet: Path get() {
        // Without linking, no cache entry is produced, and the input JDK's own path is used.
        return if (useJLink) super.pathToGet else jdk.pathToGet
    }

    override fun loadFrom(cacheEntry: Path): JDK = if (useJLink) linkJVMComponent.loadFrom(cacheEntry) else jdk

    override val cacheKey: String get() = if (useJLink) linkJVMComponent.cacheKey else {
        "Using unlinked JDK from inputs.\n$jdk"
    }

    /**
     * Adding the component's version when linking means that bumping it invalidates cached linked
     * JVMs.
     */
    override val version: Int get() = super.version + (if (useJLink) linkJVMComponent.version else 0)

    override fun summarizeDependency(dependency: Summarizable) = when (dependency) {
        processedJarsTask -> summarizeRepackedJars()
        else -> super.summarizeDependency(dependency)
    }

    private fun summarizeRepackedJars(): String {
        val requiredModuleNames = processedJarsTask.result.requiredJDKModules?.joinToString() ?: "<detection not requested>"
        // Each explicit module JAR is fingerprinted in parallel, and the results are sorted so the
        // summary is stable across runs.
        val explicitModuleNames = Shell(Path.of(".")).use { shell ->
            processedJarsTask.result.explicitModules.parallelStream().map { mod ->
                val jar = Path.of(mod.location().get().toURL().toURI())
                val name = mod.descriptor().name()
                val fingerprint = shell.hash(jar, "fingerprint")
                "$name [$fingerprint]"
            }
                .toList().sorted().joinToString()
        }

        return "Required: $requiredModuleNames\nExplicit: $explicitModuleNames"
    }

    companion object {
        private fun jarFingerprint(name: String): String =
            JVMTask::class.java.getResourceAsStream("/launchers/$name")!!.use {
                val bytes = it.readAllBytes()
                xxhash64(bytes)
            }.toString(16)
    }
}
