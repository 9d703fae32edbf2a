/*
 * Stands for the unpackaged app of one machine by delegating to the Linux, macOS or Windows app
 * task that matches the machine's OS. It adds that task to its dependencies and reports that
 * task's pathToGet as its own result, so its own build has nothing to do.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

@MachineScope
class AppTask(
        val machine: Machine,
        private val conveyorBuild: ConveyorBuild
) : BuildTaskWithResult<Path> {
    override fun description(translations: ResourceBundle?) = "Unpackaged app for $machine"

    /**
     * Each getter looks up the task registered for this machine, and `!!` throws
     * NullPointerException if the build has none.
     */
    private val linux get() = conveyorBuild.objectForMachine<LinuxAppTask>(machine)!!
    private val mac get() = conveyorBuild.objectForMachine<MacAppTask>(machine)!!
    private val windows get() = conveyorBuild.objectForMachine<WindowsAppTask>(machine)!!

    /**
     * Any OS other than these three ends in unreachable, so dependencies and result both fail for
     * it.
     */
    private val selectedDependency: BuildTask
        get() = when (machine.os) {
            OperatingSystems.Linux -> linux
            OperatingSystems.macOS -> mac
            OperatingSystems.Windows -> windows
            else -> unreachable("Unsupported OS: ${machine.os}")
        }

    override val dependencies: TaskDependencies get() {
        return super.dependencies + selectedDependency
    }

    override val result: Path get() =
            (selectedDependency as Gettable).pathToGet

    override fun build(shell: Shell) {}
}
