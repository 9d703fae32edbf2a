/*
 * Converts the icon files that a FetchIconsTask selects from one config section into a single
 * output file inside a cached tree task. The cache key lists the resolved icons, so changing the
 * selection reruns build. Build checks that at least one icon was found, opens a buffered stream
 * to the output file, and hands that stream with the icons to the subclass's convert.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.io.OutputStream
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.outputStream

abstract class AbstractIconConversionTask(
        build: ConveyorBuild,
        appConfig: AppConfig,
        private val configSection: String,
        extension: String,
        version: Int = 1
) : CachedTreeTask(build, version) {
    /**
     * Output name is the app's longFsname plus the given extension, e.g. "app.ico" for extension
     * "ico", and result points at this file inside the task's directory.
     */
    private val outputFileName = "${appConfig.longFsname}.$extension"
    val fetchIconsTask = FetchIconsTask(build, appConfig, configSection)

    override val cacheKey: String
        get() = buildString {
            appendLine("Converting icons to $outputFileName")
            appendLine()
            append(bulletedList(fetchIconsTask.resolved))
        }

    override fun build(shell: Shell) {
        UserError.verify(fetchIconsTask.resolved.isNotEmpty(), "Your app.$configSection.icons key did not select any icon files.")
        val resultFile = shell.dir() / outputFileName
        // `use` closes the stream even when convert throws, so a partly written file handle is not
        // left open.
        resultFile.outputStream().buffered().use { convert(it, fetchIconsTask.resolved) }
    }

    protected abstract fun convert(resultFile: OutputStream, icons: List<Icon>)

    override val result: Path
        get() = super.result / outputFileName
}
