package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/** This version of zipping just zips the .app, it doesn't notarize anything. */
@MacScope
class UnnotarizedMacZipTask(build: ConveyorBuild, input: MacAppTask,
                                 override val appConfig: AppConfig, override val machine: Machine
) : ArchiveTask<MacAppTask>(build, input, zipName(appConfig, machine, "zip"))
    , MacZipTask
