/*
 * Returns the MacConfig at path by calling ConfigReaders.read on each access. Nothing is cached,
 * so a null result is returned as is.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MacConfigOptLazy<in T, out V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, MacConfig?> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): MacConfig? {
        // A new MacConfigType is built per call only to obtain the reflective type passed to the
        // reader.
        return ConfigReaders.read(config, path, MacConfigType().type)
    }
}
