/*
 * Packs the output of the Linux tarball contents task into an archive named by zipName from the
 * app config and machine, with a tar.gz extension.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.std.ArchiveTask

@LinuxScope
class LinuxTarballTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    contents: LinuxTarballContentsTask,
    machine: Machine,
        ) : ArchiveTask<LinuxTarballContentsTask>(build, contents,
        zipName(appConfig, machine, "tar.gz"))
