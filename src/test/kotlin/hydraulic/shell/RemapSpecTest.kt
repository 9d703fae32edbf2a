/*
 * Checks RemapSpec, which takes one rule per line: a leading "-" drops matching paths and "a -> b"
 * renames them. remap returns null for a dropped path and the new name otherwise.
 */
package hydraulic.shell

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemapSpecTest {
    @Test
    fun `the first matching rule decides, moves take what lies under a match`() {
        // The MacOS exclusion comes before the move, so it wins for that file. The move renames
        // Electron.app/Contents and everything under it, and "-**" drops the rest, including the
        // parent Electron.app.
        val mac = RemapSpec("-Electron.app/Contents/MacOS/Electron\nElectron.app/Contents/** -> Contents\n-**")
        assertEquals(listOf(null, "Contents/Info.plist", "Contents", null, null),
            listOf("Electron.app/Contents/MacOS/Electron", "Electron.app/Contents/Info.plist", "Electron.app/Contents", "Electron.app", "LICENSE").map(mac::remap))
        // With no catch-all rule, an unmatched path such as resources/x keeps its name. "electron"
        // doesn't match "electronic", and "-.git" drops a .git folder at any depth.
        val linux = RemapSpec("-resources/default_app.asar\nelectron -> Hello World\n-.git")
        assertEquals(listOf("Hello World", null, "resources/x", "electronic", null),
            listOf("electron", "resources/default_app.asar", "resources/x", "electronic", "a/.git/config").map(linux::remap))
    }
}
