package hydraulic.shell

/**
 * Rules that [Shell.cp] and [Shell.hardLink] apply to the relative paths they copy, separated by whitespace. A rule
 * `-glob` leaves out every path that matches: a glob without `/` is matched against the last path component (at any
 * depth), one with `/` against the whole relative path.
 */
class RemapSpec(spec: String) {
    private val exclusions: List<Pair<Regex, Boolean>> = spec.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { rule ->
        require(rule.startsWith("-") && rule.length > 1) { "Unsupported remap rule: $rule" }
        val glob = rule.substring(1)
        globToRegex(glob) to ('/' in glob)
    }

    /** Returns the path the copy gets, or null when the rules leave it out. */
    fun remap(path: String): String? =
        path.takeIf { exclusions.none { (regex, wholePath) -> regex.matches(if (wholePath) path else path.substringAfterLast('/')) } }
}

// Converts a glob (`*`, `?`, `**`, `{a,b}`) to a regex over `/`-separated paths. As in bash's globstar, `**/` also
// matches no directory at all.
internal fun globToRegex(glob: String): Regex {
    val sb = StringBuilder()
    var braces = 0
    var i = 0
    while (i < glob.length) {
        val c = glob[i]
        when {
            glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 2 }
            glob.startsWith("**", i) -> { sb.append(".*"); i++ }
            c == '*' -> sb.append("[^/]*")
            c == '?' -> sb.append("[^/]")
            c == '{' -> { sb.append("(?:"); braces++ }
            c == '}' && braces > 0 -> { sb.append(')'); braces-- }
            c == ',' && braces > 0 -> sb.append('|')
            else -> sb.append(Regex.escape(c.toString()))
        }
        i++
    }
    return Regex(sb.toString())
}
