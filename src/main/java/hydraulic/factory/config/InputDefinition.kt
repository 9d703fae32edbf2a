package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.read
import hydraulic.kotlin.utils.text.splitArrow
import java.net.URI

/**
 * One entry of an `inputs` list: `"from"`, `"from -> to"` or `{ from, to, remap, extract }`. [from] is a URL or a
 * local path or glob (relative paths are resolved against the build's origin directory). [to] is where the files go
 * in the output tree, [remap] holds rules in RemapSpec syntax, and [extract] says whether archives are unpacked.
 */
data class InputDefinition(
    val from: String,
    val to: String? = null,
    val remap: List<String> = emptyList(),
    val extract: Boolean = true
) {
    /** [from] as a URL, or null if it names local files. */
    val url: URI? get() = if (URL_SCHEME.containsMatchIn(from)) URI(from) else null

    companion object {
        private val URL_SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+://")

        /** Reads the list at [path], which may be absent (no inputs). */
        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(path)) return emptyList()
            return config.getList(path).mapNotNull { fromConfigValue(it) }
        }

        /** Reads one entry; a null value yields null. */
        fun fromConfigValue(value: ConfigValue): InputDefinition? = when (value.valueType()) {
            ConfigValueType.NULL -> null
            ConfigValueType.STRING -> (value.unwrapped() as String).splitArrow(false).let { (from, to) -> InputDefinition(from, to) }
            ConfigValueType.OBJECT -> (value as ConfigObject).toConfig().let { c ->
                InputDefinition(
                    c.read<String>("from") ?: throw ConfigException.Missing(value.origin(), "from"),
                    c.read<String>("to"),
                    c.read<List<String>>("remap") ?: emptyList(),
                    c.read<Boolean>("extract") ?: true
                )
            }
            else -> throw ConfigException.BadValue(value.origin(), "inputs", "An input must be a string or an object with a 'from' key.")
        }
    }
}
