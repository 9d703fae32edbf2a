/*
 * Builds a Sparkle appcast RSS feed for the machine's CPU from whichever zip task was injected,
 * preferring the notarized one. The cache key covers notarization, app names, site URL and zip
 * file name, so a change in any of them rebuilds the feed.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import kotlin.io.path.writeText

/** Creates the appcast for the Sparkle auto update system. */
@MacScope
class SparkleAppCastTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val keys: MacKeys,
    private val machine: Machine,
    @OptionalDependency private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency private var notarized: NotarizedMacZipTask?
) : CachedTreeTask(build, 1) {
    override val unavailability: BuildTask.Unavailable?
        get() {
            super.unavailability
            // With neither zip task present the task reports itself as disabled by configuration,
            // naming the app.machines key.
            return if (notarized == null && unnotarized == null)
                BuildTask.DisabledByConfiguration("app.machines")
            else null
        }

    /**
     * Notarized wins when both exist; with neither this getter reaches unreachable(), so it must
     * only be read when the task is available.
     */
    val zipTask: MacZipTask
        get() = notarized ?: unnotarized ?: unreachable()

    override val cacheKey: String
        get() =
            """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for ${appConfig.fsname}: ${appConfig.displayName}
            URL: ${appConfig.site.baseURL}
            ZIP name: ${zipTask.result.fileName}
        """.trimIndent()

    override fun build(shell: Shell) {
        with(shell) {
            // Hard-links the chosen zip into this task's output so it sits alongside the generated
            // feed.
            shell.hardLink(zipTask.result)

            val renderer = AppCastRenderer(
                appConfig.site, appConfig.displayName, appConfig.fsname,
                machine.cpu, keys.sparkleSigningKey
            )
            renderer.addVersion(
                appConfig.version,
                zipTask.result, shell.progressTracker
            )
            // The CPU identifier in the file name keeps feeds for different CPUs from sharing one
            // name.
            shell.dir().div("appcast-${machine.cpu.identifier}.rss")
                .writeText(renderer.render())
        }
    }
}
