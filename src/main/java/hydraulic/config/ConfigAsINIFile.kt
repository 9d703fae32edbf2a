package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigUtil

/**
 * Renders the given [sections] of a config object as an INI file (`[Section]` then `Key=Value` lines). With
 * [systemdStyle] every section must be present and lists become repeated keys; otherwise lists are written
 * desktop-entry style, as `a;b;`. The file name is given, or read from the object's `file-name` key.
 */
class ConfigAsINIFile(
    config: Config,
    sections: List<String>,
    missingSectionsHint: String?,
    systemdStyle: Boolean,
    fileName: String?
) {
    val fileName: String = fileName ?: config.getString("file-name")

    val content: String = buildString {
        for (section in sections) {
            val path = ConfigUtil.quoteString(section)
            if (!config.hasPath(path)) {
                if (systemdStyle)
                    throw ConfigException.BadValue(config.origin(), section, "Section [$section] is missing. " + (missingSectionsHint ?: ""))
                continue
            }
            appendLine("[$section]")
            for ((key, value) in config.getObject(path)) {
                if (value is ConfigList) {
                    val items = value.map { it.unwrapped().toString() }
                    if (systemdStyle) items.forEach { appendLine("$key=$it") } else appendLine("$key=" + items.joinToString("") { "$it;" })
                } else {
                    appendLine("$key=${value.unwrapped()}")
                }
            }
            appendLine()
        }
    }
}
