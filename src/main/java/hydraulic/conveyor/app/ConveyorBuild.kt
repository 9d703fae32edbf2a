/*
 * Wraps another Build, forwarding cache, origin, path resolution and task lookup to it, and adds
 * dependency-injection scopes that produce Conveyor's tasks and helper objects. A base scope built
 * from the app config is the parent of one site scope and of one scope per configured machine,
 * each created on first use and then reused, so base-scope objects are shared by all of them.
 * Machine scopes combine an OS module with a MachineModule and label their tasks with the OS and
 * CPU they apply to. An unconfigured machine gets null from objectForMachine but fails a check in
 * tasksForMachine.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.LinuxModule
import hydraulic.conveyor.MacModule
import hydraulic.conveyor.WindowsModule
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.MachineModule
import hydraulic.conveyor.tasks.SiteModule
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.grabbag.unreachable

import io.avaje.inject.BeanScope

import java.nio.file.Path

import kotlin.reflect.KClass

class ConveyorBuild(private val delegate: Build, private val appConfig: AppConfig) : Build {
    /**
     * this@ConveyorBuild lets base-scope objects reach the build; lazy defers building the scope
     * until the site or a machine first needs it.
     */
    private val base: BeanScope by lazy {
        BeanScope.builder()
            .modules(BaseModule(appConfig, this@ConveyorBuild))
            .build()
    }

    val _site: BeanScope by lazy {
        BeanScope.builder()
            .parent(base)
            .modules(SiteModule())
            .build()
    }

    /**
     * Filled by _scopeForMachine with one scope per machine, reused on every later request.
     */
    private val scopesForMachines = HashMap<Machine, BeanScope>()

    override val cache: DiskCache get() = delegate.cache
    override val originDirectory: Path get() = delegate.originDirectory

    override fun resolvePath(originTask: BuildTask?, path: String) =
        delegate.resolvePath(originTask, path)

    override fun taskByName(name: String) = delegate.taskByName(name)
    override fun taskByNameOrNull(name: String) = delegate.taskByNameOrNull(name)

    fun getBuildToolName() = "Hydraulic Conveyor"

    /**
     * Returns an instance of T that can do work for the given machine.
     * To get an instance for the Site that is useful regardless of what machine or machines are being built to, pass null.
     */
    inline fun <reified T : Any> objectForMachine(machine: Machine?): T? = objectForMachine(machine, T::class)

    fun <T : Any> objectForMachine(machine: Machine?, type: KClass<T>): T? {
        if (machine == null)
            // Null selects the site scope; a machine missing from the config yields null rather
            // than an exception.
            return _site[type.java]
        return if (machineActive(machine))
            _scopeForMachine(machine)[type.java]
        else
            null
    }

    /**
     * Returns tasks that should be run for the given machine.
     * To get tasks for the Site that are useful regardless of what machines are being built for, pass null.
     */
    fun tasksForMachine(machine: Machine?): Set<BuildTask> {
        if (machine == null)
            // There is no active check here, so an unconfigured machine fails the check inside
            // _scopeForMachine.
            return _site.list(BuildTask::class.java).toSet()
        else
            return _scopeForMachine(machine).list(BuildTask::class.java).toSet()
    }

    private fun machineActive(machine: Machine) = machine in appConfig.machines

    private fun _scopeForMachine(machine: Machine): BeanScope {
        val machines = appConfig.machines
        // Throws IllegalStateException for any machine the config doesn't list.
        check(machine in machines)

        return scopesForMachines.getOrPut(machine) {
            val machineModule = when (machine.os) {
                // checkNotNull requires the config section for the machine's OS to be present.
                OperatingSystems.Windows -> WindowsModule(checkNotNull(appConfig.windows))
                OperatingSystems.Linux -> LinuxModule(
                    (machine as LinuxMachine).cLibrary,
                    machine,
                    checkNotNull(appConfig.linux)
                )
                OperatingSystems.macOS -> MacModule(checkNotNull(appConfig.mac))
                else -> unreachable(machine.os)
            }

            val taskOrderModule = MachineModule(machine, machine.os, machine.cpu)

            val machineScope = BeanScope
                .builder()
                .parent(base)
                .modules(taskOrderModule, machineModule)
                .build()

            for (task in machineScope.list(BuildTask::class.java)) {
                // A task counts as machine-specific if its class is one of the classes
                // MachineModule lists.
                val touchedMachines = taskOrderModule.classes().indexOf(task::class.java) != -1
                // E.g. a MachineModule task on Linux AArch64 is labelled for the OS plus ARM, an
                // X86 task from elsewhere gets for Intel 32-bit, and a non-MachineModule task on
                // AMD64 gets no label.
                val displayLabel = when {
                    touchedMachines && machine.cpu != CPUArchitectures.AMD64 -> "for ${machine.os} ${shortDisplayName(machine.cpu)}"
                    touchedMachines -> "for ${machine.os}"
                    machine.cpu != CPUArchitectures.AMD64 -> "for ${shortDisplayName(machine.cpu)}"
                    else -> null
                }
                if (displayLabel != null)
                    task.extraData["display-label"] = displayLabel
            }

            machineScope
        }
    }

    /**
     * AMD64 maps to an empty name, but the labelling code never asks for it; other architectures
     * fall back to their displayName.
     */
    private fun shortDisplayName(arch: CPUArchitecture): String = when (arch) {
        CPUArchitectures.X86 -> "Intel 32-bit"
        CPUArchitectures.AARCH64 -> "ARM"
        CPUArchitectures.AMD64 -> ""
        else -> arch.displayName
    }
}
