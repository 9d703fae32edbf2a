/*
 * Prints a warning, without failing, listing options that look like several options merged into
 * one string.
 */
package hydraulic.conveyor.jvm

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.bulletedList

internal fun checkForSuspiciousCommandLineFlags(args: List<String>) {
    // An option is flagged when it contains a space followed by a dash, as in "-Xmx1g -Xms1g".
    val problems = args.filter { " -" in it }
    if (problems.isNotEmpty())
        PrintUtils.printWarning(
            """A single command line option looks like multiple separate options.
            |Try putting them on separate lines or separating them with commas:
            |${problems.bulletedList()}
        """.trimMargin()
        )
}
