/*
 * Chooses one platform package task from the target machine's operating system. It adds that task
 * to its dependencies and reports that task's output path as its own result. On macOS the
 * notarized zip is used unless it reports an unavailability, in which case the unnotarized zip is
 * used.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.DebianPackageTask
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

import java.nio.file.Path
import java.util.ResourceBundle

@MachineScope
class PackageTask(
    val machine: Machine,
    private val conveyorBuild: ConveyorBuild
) :
    BuildTaskWithResult<Path> {
    override fun description(translations: ResourceBundle?): String = "Build for $machine"

    /**
     * The task does no work of its own, because the selected platform task, pulled in through
     * dependencies, produces the file.
     */
    override fun build(shell: Shell) { /* Nothing to do. */
    }

    /**
     * Each lookup uses !!, so it throws if the build holds no such task for this machine.
     */
    private fun debian() = conveyorBuild.objectForMachine<DebianPackageTask>(machine)!!
    private fun zipNotarized() = conveyorBuild.objectForMachine<NotarizedMacZipTask>(machine)!!
    private fun zipUnnotarized() = conveyorBuild.objectForMachine<UnnotarizedMacZipTask>(machine)!!
    /**
     * Any non-null unavailability on the notarized zip switches macOS output to the unnotarized
     * zip.
     */
    private fun mac(): BuildTaskWithResult<Path> = if (zipNotarized().unavailability == null) zipNotarized() else zipUnnotarized()
    private fun windows() = conveyorBuild.objectForMachine<WindowsMSIXTask>(machine)!!

    /**
     * Any OS other than Linux, macOS or Windows throws when dependencies or result is read.
     */
    private fun selectedDependency(): BuildTaskWithResult<Path> = when (machine.os) {
        OperatingSystems.Linux -> debian()
        OperatingSystems.macOS -> mac()
        OperatingSystems.Windows -> windows()
        else -> error("Unsupported OS: ${machine.os}")
    }

    override val dependencies: TaskDependencies
        get() = super.dependencies + selectedDependency()

    /**
     * This uses the same selection as dependencies, so the path returned is the output of the task
     * that was added as a dependency.
     */
    override val result: Path
        get() = selectedDependency().result
}
