/*
 * Imports the files listed under the section's icons key into a cached tree. The first read of
 * resolved loads them from that tree as Icon objects.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.InputDefinition

class FetchIconsTask(build: ConveyorBuild, private val appConfig: AppConfig, private val configSection: String)
    : AbstractLayoutTreeTask(build, version = 1) {

    val resolved: List<Icon> by lazy {
        Icon.loadFrom(result)
    }

    override fun calculateImports() {
        // An empty selection is allowed here, and AbstractIconConversionTask reports it to the
        // user instead.
        zeroImportsAreAnError = false
        importFromInputDefinitions(InputDefinition.fromConfig("$configSection.icons", appConfig.config))
    }
}
