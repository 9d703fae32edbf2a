/*
 * Builds the folder tree that goes into a Linux tarball, using the shared Linux package contents
 * builder with symlink creation turned off. The app files come from the optional JVM app task's
 * result when that task is present, and from the base configured inputs otherwise. Icons come from
 * a fetch task for the linux platform. A config view with both prefix and install path set to "/."
 * feeds the builder, and its string form is the cache key.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.Path

@LinuxScope
class LinuxTarballContentsTask(build: ConveyorBuild,
                               private val appConfig: AppConfig,
                               private val linuxConfig: LinuxConfig,
                               @OptionalDependency var linuxJVMApp: LinuxAppTask?,
                               private val fetchBaseInputs: BaseConfiguredInputsTask,
                               machine: Machine,
                               keys: LinuxKeys
) : CachedTreeTask(build) {
    /**
     * Lazy, so the view is built on first use, whether that comes from cacheKey or from the
     * builder.
     */
    private val config: LinuxConfigAccess by lazy {
        object : LinuxConfigAccess(appConfig, linuxConfig, machine, keys) {
            override val prefix: String = "/."
            override val installPath: String = "/."
        }
    }

    private val fetchLinuxIconsTask = FetchIconsTask(build, appConfig, "linux")

    private val appBase: Path get() = linuxJVMApp?.result ?: fetchBaseInputs.result
    override val cacheKey: String get() {
        return config.toString()
    }

    override fun build(shell: Shell) {
        // Example: fsname myapp and version 1.2 give a top-level folder myapp-1.2 inside the
        // task's output directory.
        val outputDir = shell.dir().resolve("${appConfig.fsname}-${appConfig.version}")
        val tmpPackageDir = Files.createDirectories(outputDir)
        TarballBuilder(fetchLinuxIconsTask.resolved).build(tmpPackageDir)
    }

    private inner class TarballBuilder(icons: List<Icon>) : LinuxPackageContentsBuilder(config, appBase, icons) {
        override fun Shell.createSymLinks() {
            // Tarballs get no symlinks.
        }
    }
}
