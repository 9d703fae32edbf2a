/*
 * Text helpers: case conversion, bulleted and joined lists, arrow-pair splitting, brace expansion
 * and hex encoding.
 */
package hydraulic.kotlin.utils.text

import java.util.HexFormat

enum class CasingStyle { PASCAL_CASE }

// Splits camelCase/PascalCase into words; a run of capitals (an acronym) counts as one word: extraHeaderHTML -> extra, Header, HTML.
private fun String.runTogetherWords(): List<String> = split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"))

/**
 * WindowsMSIXTask becomes windows-msix-task, because the capital run MSIX stays one word.
 */
fun String.toKebabCase(): String = runTogetherWords().joinToString("-") { it.lowercase() }

fun String.withSpacesBetweenRunTogetherWords(): String = runTogetherWords().joinToString(" ")

fun String.fromKebabCaseTo(style: CasingStyle): String = when (style) {
    // Capitalises each dash-separated part, so mac-app becomes MacApp; an empty part from a
    // doubled dash adds nothing.
    CasingStyle.PASCAL_CASE -> split('-').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
}

fun <T> Iterable<T>.bulletedList(prefix: String = "• ", transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString("\n") { prefix + transform(it) }

fun bulletedList(items: Iterable<*>): String = items.bulletedList()

fun <T> Iterable<T>.joinToLines(separator: CharSequence = "\n", postfix: CharSequence = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, postfix = postfix, transform = transform)

fun <T> Sequence<T>.joinToLines(separator: CharSequence = "\n", postfix: CharSequence = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, postfix = postfix, transform = transform)

fun String.splitToLineList(): List<String> = lines()

fun String.splitToLineSequence(): Sequence<String> = lineSequence()

/** Splits `left -> right`. When [required] the right hand side must be there, else a missing arrow gives null for it. */
fun String.splitArrow(required: Boolean): Pair<String, String?> {
    val parts = split("->")
    // Every arrow splits, so a -> b -> c has three parts and fails; both sides must be non-blank,
    // so "a ->" fails even when not required.
    require(parts.size <= 2 && (parts.size == 2 || !required) && parts.all { it.isNotBlank() }) { "Expected 'a -> b' but got '$this'" }
    return parts[0].trim() to parts.getOrNull(1)?.trim()
}

/** Bash style brace expansion, nesting and empty alternatives included: `a{,b{c,d}}` -> a, abc, abd. */
fun braceExpand(s: String): List<String> {
    val open = s.indexOf('{')
    if (open == -1) return listOf(s)
    var depth = 0
    var close = -1
    val commas = mutableListOf<Int>()
    // Scans from the first brace to its matching close and records commas only at depth 1, so a
    // nested group's commas stay inside its alternative.
    for (i in open until s.length) {
        when (s[i]) {
            '{' -> depth++
            '}' -> if (--depth == 0) { close = i; break }
            ',' -> if (depth == 1) commas += i
        }
    }
    // An opening brace with no matching close is rejected; a stray close before any opening brace
    // stays as plain text.
    require(close != -1) { "Unbalanced braces in '$s'" }
    val bounds = listOf(open) + commas + close
    // For a{,b{c,d}} the bounds are 1, 2 and 9, which give the alternatives "" and b{c,d}.
    val alternatives = bounds.zipWithNext { a, b -> s.substring(a + 1, b) }
    val prefix = s.substring(0, open)
    val suffixes = braceExpand(s.substring(close + 1))
    // Each prefix plus alternative is expanded again for nested braces, then each result is
    // followed by each expansion of the rest, in left-to-right order.
    return alternatives.flatMap { braceExpand(prefix + it) }.flatMap { head -> suffixes.map { head + it } }
}

/**
 * Lowercase hex, two digits per byte.
 */
fun ByteArray.toHexString(): String = HexFormat.of().formatHex(this)
