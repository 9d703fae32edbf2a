/*
 * Builds archive file names from the app config and the target machine, joining the parts with
 * hyphens.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig

internal fun zipName(
        appConfig: AppConfig,
        machine: Machine,
        extension: String = "zip"
): String {
    // Revision appears only when positive: fsname app, version 1.0, revision 2 gives
    // app-1.0-2-<os>-<cpu>.zip, while revision 0 gives app-1.0-<os>-<cpu>.zip.
    return if (appConfig.revision > 0) {
        appConfig.fsname + "-" + appConfig.version + "-" + appConfig.revision + "-" + machine.os.identifier + "-" + machine.cpu.identifier + "." + extension
    } else {
        appConfig.fsname + "-" + appConfig.version + "-" + machine.os.identifier + "-" + machine.cpu.identifier + "." + extension
    }
}
