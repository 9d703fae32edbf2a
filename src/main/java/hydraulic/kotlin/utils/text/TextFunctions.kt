package hydraulic.kotlin.utils.text

// Plain-function forms of extensions in Text.kt; a separate file because they compile to the same JVM signatures.

fun splitToLineList(s: String): List<String> = s.splitToLineList()
