/*
 * Builds a development JDK for one target machine. It runs jlink over the imported JDK's jmods and
 * the app's explicit modules, then copies in src.zip, the API docs and the jmods from the imported
 * JDK, and adds a CDS archive when the target is the current machine. Caching comes from
 * CachedBuildTask, with the cache key and entry loading handed to a lazily built LinkJVMComponent.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists

import org.tinylog.Level
import org.tinylog.kotlin.Logger

@MachineScope
class DevJDKTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val machine: Machine,
    private val processedJarsTask: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) : CachedBuildTask<JDK>(build, 1) {
    /**
     * Lazy, so the request getters read jdkInputs and processedJarsTask only when the cache key is
     * computed or jlink runs.
     */
    private val linkJVMComponent: LinkJVMComponent by lazy {
        LinkJVMComponent(appConfig, linkerJDK, machine, "development JDK") {
            object : LinkJVMComponent.Request {
                override val jdk: JDK
                    get() = this@DevJDKTask.jdk
                override val modulePaths: Set<Path>
                    get() = this@DevJDKTask.jmodsDirectoryOrNothing + this@DevJDKTask.explicitModules
                override val jlinkFlagsBase: List<String>
                    get() = listOf("--compress=1", "--add-modules", "ALL-MODULE-PATH")
            }
        }
    }

    /**
     * Empty when no JDK was detected, so the module path then holds only the app's explicit
     * modules.
     */
    private val jmodsDirectoryOrNothing: Set<Path>
        get() = jdkInputs.detectedJDK?.let { setOf(it.path!!.resolve("jmods")) } ?: emptySet()

    private val explicitModules: List<Path>
        get() = processedJarsTask.result.explicitModules.map { Paths.get(it.location().get()) }

    /**
     * Throws a UserError with this message rather than yielding null; both jdkPath and the link
     * request go through it.
     */
    private val jdk: JDK
        get() = UserError.verifyNotNull(jdkInputs.detectedJDK, """
	        |No JDK was imported, so cannot link.
""".trimMargin())

    override val dependencies: TaskDependencies
        get() {
            // Set on each read, before the base dependencies are returned, so processed jars with
            // zero imports are not an error for this task.
            processedJarsTask.baseInputs.zeroImportsAreAnError = false
            return super.dependencies
        }

    override val cacheKey: String
        get() = linkJVMComponent.cacheKey

    override fun loadFrom(cacheEntry: Path): JDK = linkJVMComponent.loadFrom(cacheEntry)

    override val pathToGet: Path
        get() = super.pathToGet.resolve("jdk")

    override fun build(shell: Shell) {
        val out: Path = linkJVMComponent.runJLink(shell)
        shell.cd(out)
        // Logging is switched off for the copy steps and the CDS dump that follow.
        shell.loggingLevel = Level.OFF
        makeSrcZip(shell)
        makeDocs(shell)
        copyJMods(shell)
        optimizeStartupTimeWithCDS(shell, out)
    }

    private fun optimizeStartupTimeWithCDS(shell: Shell, out: Path) {
        // The dump has to run the linked bin/java, so it is skipped when building for another
        // machine.
        if (Machine.current() != machine)
            return
        with(shell) {
            cd(out)
            // Accepts either launcher name; if neither exists, the failure message is the
            // directory tree.
            check(path("bin/java").exists() || path("bin/java.exe").exists()) { tree() }
            invoke("bin/java -Xshare:dump >log:warn")
            // The shared archive may end up under either lib or bin.
            fun p(dir: String) = out / dir / "server" / "classes.jsa"
            // Either location passes the check; if neither has it, the tree under out is reported.
            check(p("lib").exists() || p("bin").exists()) { tree(out) }
        }
    }

    private val jdkPath: Path
        get() = jdk.path!!

    /**
     * The target is relative to out, the directory set by cd in build.
     */
    private fun copyJMods(shell: Shell) {
        with(shell) {
            Logger.trace { "Copying JMods" }
            cp(jdkPath / "jmods", "jmods")
        }
    }

    private fun makeDocs(shell: Shell) {
        with(shell) {
            // Only copy the API docs if the JDK has them.
            val srcPath = jdkPath / "docs" / "api"
            if (Files.isDirectory(srcPath)) {
                Logger.trace { "Copying JavaDocs" }
                cp(srcPath, "docs/api")
            }
        }
    }

    private fun makeSrcZip(shell: Shell) {
        with(shell) {
            // Only copy the sources if the JDK has them.
            val srcPath = jdkPath / "src.zip"
            if (Files.exists(srcPath)) {
                Logger.trace { "Copying src.zip" }
                cp(srcPath, "src.zip")
            }
        }
    }
}
