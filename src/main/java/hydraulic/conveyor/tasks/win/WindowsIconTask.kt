/*
 * Builds one Windows ICO file from the configured icons, keeping only the supported sizes,
 * ordering them smallest first and writing them as a single ImageIO image sequence.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.utils.error.UserError
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

@WindowsScope
class WindowsIconTask(build: ConveyorBuild, appConfig: AppConfig)
    : AbstractIconConversionTask(build, appConfig, "windows", "ico", 1) {
    // Icon sizes that are written into the ICO file
    private val sizes = arrayOf(16, 32, 64, 128, 256)

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        val loadIcons = loadIcons(icons)
        // Filtering keeps only five sizes, so more than eight images means a size repeats; two
        // icons at each of the five sizes gives ten and fails.
        UserError.verify(loadIcons.size <= 8, "There are too many icons provided of the same size. The ICO format doesn't support this. Please change your input definition to remove excess icons.")

        // next() throws if no ICO-capable writer is registered with ImageIO.
        val writer = ImageIO.getImageWritersByFormatName("ICO").next()

        ImageIO.createImageOutputStream(resultFile).use {
            writer.output = it
            val writeParam = writer.defaultWriteParam.apply {
                // Explicit mode is required before compressionType can be set; each image is
                // stored PNG-compressed.
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionType = "BI_PNG"
            }
            // The sequence must go prepare, one write per image, then end, before use closes the
            // stream.
            writer.prepareWriteSequence(null)
            loadIcons.forEach {
                writer.writeToSequence(it, writeParam)
            }
            writer.endWriteSequence()
        }
    }

    /**
     * Sizes outside the list, such as 48, are dropped silently; each image is wrapped without
     * thumbnails or metadata.
     */
    private fun loadIcons(icons: List<Icon>): List<IIOImage> {
        return icons.sortedBy { it.size }
            .filter { sizes.contains(it.size) }
            .map { IIOImage(it.image, null, null) }
    }
}
