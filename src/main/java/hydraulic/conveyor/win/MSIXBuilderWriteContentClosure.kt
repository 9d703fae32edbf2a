/*
 * Formats the trace line for one entry. A stored entry logs twice, first without and then with the
 * uncompressed mark.
 */
package hydraulic.conveyor.win

internal class MSIXBuilderWriteContentClosure(private val unixName: String, private val compress: Boolean) : () -> String {
    override fun invoke(): String {
        return "Zipping ${unixName}${if (compress) "" else " [uncompressed]"}"
    }
}
