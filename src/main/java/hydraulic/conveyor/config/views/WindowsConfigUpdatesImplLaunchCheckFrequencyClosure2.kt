package hydraulic.conveyor.config.views

internal object WindowsConfigUpdatesImplLaunchCheckFrequencyClosure2 : (String) -> Int? {
    override fun invoke(it: String): Int? {
        return if (it == "disable") null else it.toInt()
    }
}
