/*
 * Imports the configured Sparkle framework into this task's layout tree by handing that single
 * input definition to importFromInputDefinitions.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.factory.config.AbstractLayoutTreeTask

/** Pulls in updater lib for Sparkle on macOS */
@MacScope
class SparkleInputsTask(
    build: ConveyorBuild, private val macConfig: MacConfig
) : AbstractLayoutTreeTask(build, 1) {

    override fun calculateImports() {
        val inputs = listOf(macConfig.sparkleFramework)
        importFromInputDefinitions(inputs)
    }
}
