/*
 * Builds the trace message that holds the full block map XML.
 */
package hydraulic.conveyor.win

internal class MSIXBuilderAddBlockMapClosure(private val blockMap: String) : () -> String {
    override fun invoke(): String {
        return "Block Map:\n$blockMap"
    }
}
