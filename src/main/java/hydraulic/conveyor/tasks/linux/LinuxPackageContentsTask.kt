/*
 * Builds the Linux package contents tree. It feeds the lazily made config view, the AppDir
 * produced by LinuxAppTask and the icons resolved by its own icon task into
 * LinuxPackageContentsBuilder, which writes into the shell's directory. The cache key is the
 * config view's string form, so only what that string includes decides whether a cached tree is
 * reused.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

@LinuxScope
class LinuxPackageContentsTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val linuxConfig: LinuxConfig,
    private val linuxApp: LinuxAppTask,
    machine: Machine,
    keys: LinuxKeys,
) : CachedTreeTask(build) {
    /**
     * This is lazy, so the view is only constructed when cacheKey or build first reads it.
     */
    private val config: LinuxConfigAccess by lazy { LinuxConfigAccess(appConfig, linuxConfig, machine, keys) }
    private val fetchIconsTask = FetchIconsTask(build, appConfig, "linux")

    override val cacheKey get() = config.toString()
    override fun build(shell: Shell) {
        // This uses the finished AppDir path from the app task's result.
        val builder = LinuxPackageContentsBuilder(config, linuxApp.result, fetchIconsTask.resolved)
        builder.build(shell.dir())
    }
}
