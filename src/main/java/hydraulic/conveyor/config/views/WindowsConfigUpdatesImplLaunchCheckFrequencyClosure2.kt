/*
 * Maps "disable" to null and parses anything else with toInt, which may throw.
 */
package hydraulic.conveyor.config.views

internal object WindowsConfigUpdatesImplLaunchCheckFrequencyClosure2 : (String) -> Int? {
    override fun invoke(value: String): Int? {
        return if (value == "disable") null else value.toInt()
    }
}
