/*
 * Deletes each unwanted JDK file listed in the JVM helper's enhanced config, resolving each path
 * against the shell's current directory. Files that are absent are passed over, and each deletion
 * is logged at debug level.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.shell.Shell

import org.tinylog.kotlin.Logger

internal class MacAppTaskPopulateJVMAppClosure1x1(
    private val task: MacAppTask,
    private val shell: Shell
) : () -> Unit {
    override fun invoke() {
        for (s in task.jvmHelper.enhancedConfig.unwantedJDKFiles) {
            if (shell.exists(s)) {
                Logger.debug { "Deleting unwanted file $s" }
                shell.rm(s)
            }
        }
    }
}
