/*
 * Builds, only when invoked, a log message naming the GUI launcher and giving the CLI launchers as
 * a bulleted list.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList

internal class JVMAppTaskHelperBuildClosure1x1(private val options: JVMAppTaskHelper.Options) : () -> String {
    override fun invoke(): String = "Building JVM app.\n" +
            "GUI launcher: ${options.guiLauncher}\n" +
            "CLI launchers:\n" + options.cliLaunchers.bulletedList()
}
