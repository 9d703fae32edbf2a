/*
 * Fills the task's output directory in one of three ways. A full JVM layout is built through the
 * JVM helper when it reports no unavailability, and this is checked first, so it wins over
 * Electron. Otherwise, when an Electron task was injected, the Electron runtime is linked in with
 * the inputs placed under resources/app. Otherwise the configured inputs are hard-linked as they
 * are. The dependencies and cacheKey use the same JVM test, so the helper's inputs only affect
 * scheduling and caching for JVM apps.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.kotlin.Logger

/**
 * Builds the directory structure for an AppDir which bundles a JVM or Electron app, OR, alternatively, just links
 * over whatever files the configured inputs gave us.
 *
 * Returns the path of an AppDir.
 */
@LinuxScope
open class LinuxAppTask(
    build:              ConveyorBuild,
    val appConfig:      AppConfig,
    private val machine:            LinuxMachine,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val jvmHelper:          JVMAppTaskHelper,
    @OptionalDependency var electron: ElectronTask?,
) : CachedTreeTask(build) {
    init {
        // Construction fails with IllegalArgumentException for any non-Linux machine.
        require(machine.os == OperatingSystems.Linux)
    }

    private fun isJVMApp() = jvmHelper.unavailability == null

    private fun isElectronApp() = electron != null

    /**
     * Only JVM apps add the helper's dependencies.
     */
    override val dependencies get() =
        super.dependencies + (if (isJVMApp()) jvmHelper.dependencies else null)

    /**
     * Every non-JVM build shares this one constant key.
     */
    override val cacheKey get() = if (isJVMApp()) jvmHelper.cacheKey else "<not a JVM app>"

    override fun build(shell: Shell) {
        // Runs before the branch, whatever kind of app this turns out to be.
        jvmHelper.maybeVerifyWeHaveAJVM()
        if (isJVMApp()) {
            populateJVMApp(shell)
        } else if (isElectronApp()) {
            populateElectronApp(shell)
        } else {
            shell.hardLink(baseConfiguredInputs.result, ".")
            // If the inputs linked nothing, the build stops with a user error.
            UserError.verify(shell.ls().isNotEmpty(), "No Linux inputs existed.")
        }
    }

    private fun populateElectronApp(shell: Shell) {
        // This is only reached when isElectronApp() is true, so checkNotNull does not throw here.
        val electron = checkNotNull(this.electron)
        shell.hardLink(electron.result, ".")
        // The configured inputs are linked into resources/app, inside the Electron tree linked
        // just above.
        shell.hardLink(baseConfiguredInputs.result, shell.mkdir("resources/app"))
    }

    private fun populateJVMApp(shell: Shell) {
        val enhancedConfig = jvmHelper.enhancedConfig
        val launcher = JVMLauncher(appConfig.fsname, machine, jvmHelper.enhancedConfig.gui)

        // Each CLI entry point gets a copy of the launcher under its exeName; `!!` throws if an
        // entry point has none.
        val cliLaunchers = enhancedConfig.cli.map { launcher.copy(it.exeName!!, machine, it) }
        // A GUI launcher is made only for a non-null main class other than the default GUI class.
        // Its name falls back to fsname. For example, fsname "foo" with a CLI exe-name of "foo"
        // and no GUI exe-name fails the check below.
        val guiLauncher = if ((enhancedConfig.gui.mainClass != "hydraulic.conveyor.defaultgui.DefaultGUI") && (enhancedConfig.gui.mainClass != null)) {
            val name = enhancedConfig.gui.exeName ?: appConfig.fsname
            UserError.verify(
                cliLaunchers.none { it.launcherName == name },
                "The Linux GUI entry point has the same binary name as a CLI entrypoint ($name).\n" +
                        "Rename one of them by setting the exe-name key in the entry point object e.g. app.jvm.gui.exe-name = \"${appConfig.fsname}-gui\""
            )
            launcher.copy(name)
        } else {
            null
        }

        val opts = JVMAppTaskHelper.Options(
            Path.of("bin"),
            Path.of("lib", "app"),
            Path.of("lib", "runtime"),
            guiLauncher,
            cliLaunchers,
            Path.of(".")
        )
        // Lays the app out in the shell's current directory, using the relative paths given above.
        jvmHelper.build(shell.dir(), opts, progressTracker)

        // The listed files are removed only after the helper has finished, and only when they
        // exist.
        for (path in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            if (shell.exists(path)) {
                Logger.debug { "Deleting unwanted file $path" }
                shell.rm(path)
            }
        }
    }
}
