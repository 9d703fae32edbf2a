/*
 * Small Config helpers: key=value lines sorted by key so that equal configs render identically,
 * concise JSON of the whole tree, and a copy with one path set from a plain Java value.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory

object ConfigUtilities {
    /** Renders as sorted `key=value` lines, stable enough for cache keys. */
    fun renderToFlatProperties(c: Config): String =
        c.entrySet().sortedBy { it.key }.joinToString("\n") { (k, v) -> "$k=${v.render(ConfigRenderOptions.concise())}" }

    fun getJson(c: Config): String = c.root().render(ConfigRenderOptions.concise())

    fun withValue(c: Config, path: String, v: Any?): Config = c.withValue(path, ConfigValueFactory.fromAnyRef(v))
}
