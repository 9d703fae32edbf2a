package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import org.tinylog.kotlin.Logger

import java.util.concurrent.ConcurrentHashMap

private val missingDeveloperIDMessage =
    "No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory."

@MacScope
class MacAppTask(
    build: ConveyorBuild,
    private val appleICNS: AppleIconConversionTask,
    private val cpu: CPUArchitecture,
    private val sparkleInputs: SparkleInputsTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    internal val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val electron: ElectronTask?,
) : CachedTreeTask(build) {

    override fun getCacheKey(): String {
        return builder.toString() + "Patch injection 3"
    }

    lateinit var builder: MacPackageContentsBuilder

    override fun build(shell: Shell) {
        val standardJVMOptions = jvmHelper.enhancedConfig.standardJVMOptions
        val mainClass = jvmHelper.mainClass
        val mainJar = jvmHelper.findMainJar()

        val appConfig = config.appConfig
        builder =
            MacPackageContentsBuilder(
                keys = keys,
                config = config,
                executableName = appConfig.fsname,
                appBase = baseConfiguredInputs.result,
                standardJVMOptions = standardJVMOptions,
                mainClass = mainClass,
                mainJar = mainJar,
                machine = machine,
                cpuArchitecture = cpu,
                icns = appleICNS.result,
                sparkleInputsDir = sparkleInputs.result,
                electronRes = electron?.result,
                helperReusesTeamID = false
            )

        val outputDir = shell.dir().resolve(shell.fs.getPath("${appConfig.appName}.app"))
        val result = builder.build(outputDir)

        if (keys.shouldSign()) {
            sparkleInputs.result.ensureSymlink(result.resolve("Contents/Frameworks/Sparkle.framework"))
        }

        val cocoaSeen = ConcurrentHashMap<String, Boolean>()
        val tasks = result.walk().filter { it.isMachO }.flatMap { exe ->
            val exeActions = result.resolve(exe)
            val tasks = mutableListOf<() -> Unit>()
            // Remember every GUI library that an executable loads.
            val neededMachList = exeActions.needed().map { it.name }.toList()
            neededMachList
                .filter {
                    val name = it.contains(Regex("""AppKit|WebKit"""))
                    if (name) {
                        Logger.debug(MacAppTaskSearchMachOForGUILibrariesClosure(exe, it))
                    }
                    name
                }
                .forEach { cocoaSeen[it] = true }
            if (neededMachList.any { it.contains("Sparkle") }) {
                Logger.debug(MacAppTaskInjectSparkleClosure3(exe))
                return@flatMap tasks
            }
            if (!neededMachList.any { cocoaSeen.containsKey(it) }) {
                Logger.debug(MacAppTaskInjectSparkleClosure3(exe))
                return@flatMap tasks
            }
            Logger.debug(MacAppTaskInjectSparkleClosure2(exe))
            sparkleInputs.injectSparkleToExecutable(exeActions)
            tasks
        }.toList()
        tasks.parallelStreamWithMaxThreads().forEach { it() }

        MacAppTaskPopulateJVMAppClosure1x1(this, shell).invoke()
    }
}
