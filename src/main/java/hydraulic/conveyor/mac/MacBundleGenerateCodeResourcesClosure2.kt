/*
 * Supplies a log line that reads "constraint = " followed by the stored requirement.
 */
package hydraulic.conveyor.mac

internal class MacBundleGenerateCodeResourcesClosure2(private val requirement: String) : () -> String {
    override fun invoke(): String =
        "constraint = $requirement"
}
