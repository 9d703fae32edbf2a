/*
 * Supplies a log line made of the path, an arrow, and its matching (regex, value) pairs joined
 * with commas.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigValue
import java.nio.file.Path
import kotlin.text.Regex

internal class MacBundleScanResultsApplyRulesForPathClosure(
    private val path: Path,
    private val matchingRules: List<Pair<Regex, ConfigValue>>
) : () -> String {
    override fun invoke(): String =
        "$path -> ${matchingRules.joinToString()}"
}
