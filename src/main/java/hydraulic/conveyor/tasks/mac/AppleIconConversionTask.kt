/*
 * Produces the macOS icon in icns form. The shared icon conversion task collects the mac icons and
 * output stream, and this class only writes those icons into the stream as ICNS.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.toICNS
import hydraulic.conveyor.tasks.AbstractIconConversionTask

import java.io.OutputStream

@MacScope
class AppleIconConversionTask(
    build: ConveyorBuild,
    appConfig: AppConfig
) :
    AbstractIconConversionTask(build, appConfig, "mac", "icns") {

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        icons.toICNS(resultFile)
    }
}
