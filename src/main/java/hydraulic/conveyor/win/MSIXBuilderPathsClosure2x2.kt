/*
 * Matches the manifest name so paths() can place it first.
 */
package hydraulic.conveyor.win

internal object MSIXBuilderPathsClosure2x2 : (String) -> Boolean {
    override fun invoke(p: String): Boolean = p == "AppxManifest.xml"
}
