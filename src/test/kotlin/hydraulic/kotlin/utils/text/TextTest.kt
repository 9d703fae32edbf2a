/*
 * Checks the text helpers for casing and brace expansion against fixed input and output pairs.
 * Each assertion calls a helper directly, and no state is shared between the two tests.
 */
package hydraulic.kotlin.utils.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextTest {
    @Test
    fun `kebab case keeps acronyms as one word`() {
        // A run of capitals stays one word. In "WindowsMSIXTask" the capital just before a
        // lowercase letter starts the next word, so it splits as Windows, MSIX, Task.
        val cases = mapOf(
            "extraHeaderHTML" to "extra-header-html", "unwantedJDKFiles" to "unwanted-jdk-files", "teamID" to "team-id",
            "rdnsName" to "rdns-name", "MyApp" to "my-app", "WindowsMSIXTask" to "windows-msix-task", "port" to "port",
        )
        for ((from, to) in cases) assertEquals(to, from.toKebabCase())
        assertEquals("MyCoolApp", "my-cool-app".fromKebabCaseTo(CasingStyle.PASCAL_CASE))
        assertEquals("My Cool App", "MyCoolApp".withSpacesBetweenRunTogetherWords())
    }

    @Test
    fun `brace expansion nests and takes empty alternatives`() {
        // Each brace group multiplies the results, and the first group varies slowest. Here
        // {,.jvm} times {,.windows} gives 2 × 2 = 4 names, and an empty alternative leaves the
        // prefix unchanged.
        assertEquals(listOf("app.inputs", "app.windows.inputs", "app.jvm.inputs", "app.jvm.windows.inputs"), braceExpand("app{,.jvm}{,.windows}.inputs"))
        // A nested group expands inside its alternative: b{c,d} gives abc and abd, in the slot
        // between the empty alternative and e.
        assertEquals(listOf("a", "abc", "abd", "ae"), braceExpand("a{,b{c,d},e}"))
        assertEquals(listOf("plain"), braceExpand("plain"))
    }
}
