/*
 * Formats a map entry as its key, a colon, then its distinct values joined by commas.
 */
package hydraulic.conveyor.linux

internal object DebianPackageContentsBuilderCalculateDependenciesClosure1x1 : (Map.Entry<String, List<String>>) -> String {
    override fun invoke(entry: Map.Entry<String, List<String>>): String =
        "${entry.key}: ${entry.value.toSet().joinToString()}"
}
