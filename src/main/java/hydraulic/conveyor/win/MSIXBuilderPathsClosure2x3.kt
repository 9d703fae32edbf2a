/*
 * Lowercasing first makes "b.txt" sort before "C.txt", which plain comparison would reverse.
 */
package hydraulic.conveyor.win

// Orders names case-insensitively.
internal object MSIXBuilderPathsClosure2x3 : (String, String) -> Int {
    override fun invoke(o1: String, o2: String): Int = o1.lowercase().compareTo(o2.lowercase())
}
