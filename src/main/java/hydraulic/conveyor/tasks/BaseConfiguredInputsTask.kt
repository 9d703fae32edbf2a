/*
 * Lays out the input files that the app config defines for one machine by importing them from
 * those input definitions into a cached tree. jarFilesWereImported then checks only the top level
 * of that tree for *.jar files, so jars in subdirectories are not counted.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask

import kotlin.io.path.listDirectoryEntries

@MachineScope
class BaseConfiguredInputsTask(
        build: ConveyorBuild,
        private val appConfig: AppConfig,
        private val machine: Machine
) : AbstractLayoutTreeTask(build, version = 1) {
    override fun calculateImports() {
        importFromInputDefinitions(appConfig.inputsFor(machine))
    }

    /** True if any jar files were imported. */
    val jarFilesWereImported: Boolean
        get() = result.listDirectoryEntries("*.jar").isNotEmpty()
}
