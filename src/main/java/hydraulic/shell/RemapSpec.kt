package hydraulic.shell

/**
 * Rules that [Shell.cp] and [Shell.hardLink] apply to the relative paths they copy, one per line; the first rule that
 * matches a path decides, and a path no rule matches is kept as it is. A rule `-glob` leaves out every path that matches
 * or lies under a match: a glob without `/` is matched against each path component, one with `/` against the relative
 * path and its parents. A rule `glob -> dest` moves a match (`dir/` followed by `**` stands for the folder's contents) and what lies
 * under it to `dest`.
 */
class RemapSpec(spec: String) {
    private class Rule(val regex: Regex, val wholePath: Boolean, val dest: String?)

    private val rules: List<Rule> = spec.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { rule ->
        if ("->" in rule) {
            val (glob, dest) = rule.split("->", limit = 2).map { it.trim() }
            Rule(globToRegex(glob.removeSuffix("/**")), true, dest)
        } else {
            require(rule.startsWith("-") && rule.length > 1) { "Unsupported remap rule: $rule" }
            val glob = rule.substring(1)
            Rule(globToRegex(glob), '/' in glob, null)
        }
    }

    /** Returns the path the copy gets, or null when the rules leave it out. */
    fun remap(path: String): String? {
        val prefixes = path.split('/').runningReduce { a, b -> "$a/$b" }
        for (rule in rules) {
            val match = prefixes.firstOrNull { rule.regex.matches(if (rule.wholePath) it else it.substringAfterLast('/')) } ?: continue
            return rule.dest?.let { it + path.substring(match.length) }
        }
        return path
    }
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
