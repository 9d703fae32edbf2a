/*
 * Assembles the runtime image of a JVM app for one machine. `build` works in a fixed order. It
 * copies the processed JARs and configured inputs into the app files directory, then copies the
 * JDK into the runtime path. Next it collects native libraries into the runtime's library
 * directory, generates the GUI and CLI launchers from `enhancedConfig`, and finally adjusts file
 * permissions on non-Windows systems. `enhancedConfig` is built lazily from the configured inputs,
 * the detected JDK version and the inferred `--add-opens` flags. `cacheKey` renders both the raw
 * config and the enhanced config, so a change to either yields a different key.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import org.tinylog.kotlin.Logger

/**
 * Serves only the machine passed in. It reads the results of the injected tasks, which
 * `dependencies` lists, so those tasks must have produced results before `build`, `enhancedConfig`
 * or `cacheKey` are used.
 */
@MachineScope
class JVMAppTaskHelper(
    private val build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val jvmTask: JVMTask,
    private val processedJarsTask: ProcessedJarsTask,
    private val jdkInputsTask: JDKInputsTask
) {
    /**
     * This is embedded in `cacheKey`, so changing it changes every key this helper produces.
     */
    val version = 1

    /**
     * Computed once per instance, on first access. It throws a NullPointerException if no JDK was
     * detected.
     */
    val enhancedConfig: JVMConfigWrapper by lazy {
        // Enhance the raw config with things detected from the user's app.
        val vmStart = mutableListOf<String>()
        // The inferred `--add-opens` flags come first, ahead of the module options added below.
        vmStart += autoOpens()
        // Without jlink, the launcher and control modules are loaded from the module path.
        if (!jvmTask.useJLink) {
            // `copyAppFiles` puts the launcher and control JARs under `conveyor-modules` in the
            // app files directory in exactly this case, when jlink is not used.
            vmStart += "--module-path=&&/conveyor-modules"
            vmStart += "--add-modules=hydraulic.conveyor.launcher,dev.hydraulic.conveyor.control"
        }
        JVMConfigWrapper(
            baseConfiguredInputs.result,
            jdkInputsTask.detectedJDK!!.javaVersion,
            vmStart,
            appConfig.jvm
        )
    }

    /**
     * Returns null, meaning available, whenever the JDK inputs have imports.
     */
    val unavailability: BuildTask.Unavailable? get() {
        val u = BuildTask.Unavailable("No JVM inputs provided")
        return u.takeIf { !jdkInputsTask.hasImports() }
    }

    fun maybeVerifyWeHaveAJVM() {
        // An app that imported no JARs passes even without JDK inputs.
        if (baseConfiguredInputs.jarFilesWereImported && !jdkInputsTask.hasImports())
            throw UserError("JAR files were imported but no JVM inputs were supplied for '$machine'. Does your chosen JDK offer builds for this platform? If not try setting the app.machines key to exclude it, or switch to another JDK vendor.")
    }

    /**
     * Any failure to find an icon task becomes null. `TaskDependencies.ofNotNull` then leaves it
     * out, and the default-GUI icon copy is skipped.
     */
    private val iconsTask: AbstractIconConversionTask? get() = runCatching {
        build.objectForMachine(machine, AbstractIconConversionTask::class)
    }.getOrNull()

    val dependencies: TaskDependencies get() =
        TaskDependencies.ofNotNull(baseConfiguredInputs, jvmTask, processedJarsTask, iconsTask, jdkInputsTask)

    /**
     * Returns every inferred flag, including ones the user already configured. The warning lists
     * only the flags that are missing.
     */
    private fun autoOpens(): List<String> {
        val requiredOpenPackages = processedJarsTask.result.requiredOpenPackages ?: return listOf()
        // For example, the package "java.base/java.lang" yields
        // "--add-opens=java.base/java.lang=ALL-UNNAMED".
        val vmStart = requiredOpenPackages.flatMap { listOf("--add-opens=$it=ALL-UNNAMED") }
        Logger.debug(JVMAppTaskHelperAutoOpensClosure(vmStart))

        val asSet = vmStart.toSet()
        val options = appConfig.jvm.getOptions(machine)
        // This is an exact string comparison, so a configured flag written differently still
        // counts as missing.
        val missing = asSet - options.filter { it.startsWith("--add-opens=") }.toSet()
        if (missing.isNotEmpty())
            PrintUtils.warnOnce("Application accesses internal Java APIs, inferring:\n" + missing.bulletedList())

        return vmStart
    }

    /**
     * Reading this forces `enhancedConfig` to be computed.
     */
    val cacheKey: String get() = """
        JVM task component version $version
        
        ## Raw JVM config object
        
        %s
        
        ## Enhanced JVM config
        
        %s
    """.trimIndent().format(ConfigUtilities.getJson(appConfig.jvm.obj), enhancedConfig.asString(machine))

    fun build(
        to: Path,
        options: Options,
        progress: Progress.Consumer?
    ) {
        val shell = Shell(to).apply {
            trackProgressWith(progress ?: IgnoreProgress)
        }

        Logger.debug(JVMAppTaskHelperBuildClosure1x1(options))

        // `getAndSet` is on a companion field, so across all instances only the first caller in
        // the process prints the tip, even under concurrency.
        if (!appConfig.outerConfig.hasPath("internal.conveyor.client-enhancements-version") && !displayedEnhancementsTip.getAndSet(true))
            println(Notice.Info("Tip. Consider including /stdlib/jvm/enhancements/client/v1.conf in your config for various JVM related enhancements. See https://docs.example/${ConveyorApplication.metadata.version}/stdlib/jvm-clients/ for details."))

        // App files must be copied before `handleNativeLibraries`, which moves native libraries
        // out of that directory.
        copyAppFiles(shell, options)

        copyJDK(shell, options)

        // Package native libraries.
        val libDir = handleNativeLibraries(shell, options)

        // This must exist before the launchers below are generated into it.
        shell.mkdir(options.launcherPath)

        // The GUI launcher is not generated if a file with its name is already in the launcher
        // directory, for example one copied in from the inputs.
        options.guiLauncher?.let { launcher ->
            if (!shell.exists(with(shell) { options.launcherPath / launcher.launcherName })) {
                val mainClass = launcher.jvmConfig.mainClass
                UserError.verifyNotNull(mainClass, "The app.jvm.gui.main-class key must be specified or inferred if app.jvm.gui is not null.")
                if (mainClass == "hydraulic.conveyor.defaultgui.DefaultGUI") {
                    // Make sure the required icon is in the app files dir.
                    val icons = iconsTask?.fetchIconsTask?.resolved
                    if (icons != null) {
                        // Zero or several 256-pixel icons both give null here, which triggers the
                        // UserError below.
                        val defaultIcon = icons.singleOrNull { it.size == 256 }
                        shell.cp(
                            UserError.verifyNotNull(defaultIcon, "When using the default GUI, an icon of size 256x256 is required.").path,
                            with(shell) { options.appFilesPath / "app-icon-256.png" }
                        )
                    }
                }
                launcher.generate(with(shell) { shell.dir() / options.launcherPath }, enhancedConfig)
            }
        }
        options.cliLaunchers.forEach { launcher ->
            launcher.generate(with(shell) { shell.dir() / options.launcherPath }, enhancedConfig)
        }

        // On Windows the permission changes are skipped.
        if (machine.os != OperatingSystems.Windows)
            fixPermissions(shell, libDir, options)
    }

    private fun fixPermissions(shell: Shell, libDir: Path, options: Options) {
        with(shell) {
            // `jspawnhelper` is always made executable. `jexec` is made executable only when it
            // exists.
            shell.chmod(libDir / "jspawnhelper", "+x", "")

            val jexec = libDir / "jexec"
            if (jexec.exists())
                shell.chmod(libDir / "jexec", "+x", "")

            // Removes write permission from the JDK's `legal` directory.
            shell.chmod(shell.dir() / options.runtimePath / options.jdkOffsetPath / "legal", "-w", "")
        }
    }

    /**
     * The library directory is `bin` on Windows and `lib` elsewhere, under
     * runtimePath/jdkOffsetPath. It is created if absent and returned for `fixPermissions`.
     */
    private fun handleNativeLibraries(shell: Shell, options: Options): Path = with(shell) {
        val libDir = shell.dir() / options.runtimePath / options.jdkOffsetPath / if (machine.os == OperatingSystems.Windows) {
            "bin"
        } else {
            "lib"
        }
        libDir.createDirectories()
        // Only at compatibility level 4 or higher are native files moved from the app files root
        // into the library directory.
        if (appConfig.compatibilityLevel >= 4) {
            // Move native libraries found in the app files into the runtime's library directory.
            shell.cd(options.appFilesPath) {
                val vendor = machine.os.vendor
                // On Linux, for example, `libfoo.so.1` matches "*.so.*" and `libfoo.so` matches
                // "*.so".
                val allDylibs = when (vendor) {
                    "Microsoft" -> listOf("*.dll")
                    "Apple" -> listOf("*.dylib", "*.jnilib", "*.metallib")
                    else -> listOf("*.so", "*.so.*")
                }.flatMap { shell.ls(it) }

                Logger.debug(JVMAppTaskHelperHandleNativeLibrariesClosure1x1(allDylibs, shell, libDir))

                allDylibs.forEach {
                    shell.mv(it, libDir)
                }
            }
        }
        // Per-machine libraries from the processed JARs are copied at every compatibility level.
        val libs = processedJarsTask.result.libsForMachine(machine)
        Logger.trace(JVMAppTaskHelperHandleNativeLibrariesClosure2(libs))

        libs.forEach {
            shell.cp(it, libDir)
        }

        libDir
    }

    private fun copyJDK(shell: Shell, options: Options) {
        // `bundleRoot` takes precedence. Otherwise `path` must be non-null.
        val jdkHome = jvmTask.result.bundleRoot ?: jvmTask.result.path!!
        shell.cp(jdkHome, with(shell) { shell.dir() / options.runtimePath })
    }

    private fun copyAppFiles(shell: Shell, options: Options) {
        shell.cd(options.appFilesPath) {
            processedJarsTask.result.jars.forEach {
                // Under jlink, JARs on the module path are not copied as loose files.
                if (jvmTask.useJLink && it in jvmTask.modulePaths) {
                    Logger.debug(JVMAppTaskHelperCopyAppFilesClosure1x1(it))
                    return@forEach
                }
                shell.cp(it, ".")
            }

            // These file names sit under the `conveyor-modules` directory that `enhancedConfig`'s
            // `--module-path` option names.
            if (!jvmTask.useJLink) {
                val (launcherJar, controlJar) = jvmTask.launcherAndControlJARs
                shell.cp(launcherJar, "conveyor-modules/hydraulic.conveyor.launcher.jar")
                shell.cp(controlJar, "conveyor-modules/hydraulic.conveyor.control.jar")
            }

            // Copy the configured inputs, excluding JAR files.
            shell.copyOptions.remapSpec = RemapSpec("-*.jar")
            shell.cp(baseConfiguredInputs.result, ".")
            // Resetting this keeps the filter from applying to later copies on the same shell.
            shell.copyOptions.remapSpec = null
        }
    }

    /**
     * Every path must be relative, because each is resolved against the shell's directory. The
     * init block enforces this, and `check` throws an IllegalStateException on an absolute path.
     */
    class Options(
        val launcherPath: Path,
        val appFilesPath: Path,
        val runtimePath: Path,
        val guiLauncher: JVMLauncher?,
        val cliLaunchers: List<JVMLauncher>,
        val jdkOffsetPath: Path
    ) {
        init {
            check(!launcherPath.isAbsolute)
            check(!appFilesPath.isAbsolute)
            check(!runtimePath.isAbsolute)
            check(!jdkOffsetPath.isAbsolute)
        }
    }

    companion object {
        // Whether the tip about client enhancements has been shown yet.
        private val displayedEnhancementsTip = AtomicBoolean()
    }
}
