/*
 * Builds the log message that names the app installer URL and the MSIX identity name from the
 * task's Windows manifest settings.
 */
package hydraulic.conveyor.tasks.win

import java.net.URI

internal class WindowsMSIXTaskWriteMSIXStubClosure(private val appInstallerURL: URI, private val task: WindowsMSIXTask) : () -> String {
    override fun invoke(): String {
        return "Generating MSIX stub for $appInstallerURL with identity name ${task.windowsConfig.manifests.msix.identityName}"
    }
}
