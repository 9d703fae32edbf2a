/*
 * Hands the task's progress tracker to the builder first, then builds the package into the task's
 * file name under the shell's directory.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.shell.Shell

internal class WindowsMSIXTaskBuildClosure(
    private val builder: MSIXBuilder, private val task: WindowsMSIXTask, private val shell: Shell
) : () -> Unit {
    override fun invoke() {
        builder.setProgress(task.progressTracker)
        builder.build(shell.dir().resolve(task.fileName))
    }
}
