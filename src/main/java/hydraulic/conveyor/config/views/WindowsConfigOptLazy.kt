/*
 * Returns the WindowsConfig at path by calling ConfigReaders.read on every access. Nothing is
 * cached, and null is returned as is.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigOptLazy<in T, out V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, WindowsConfig?> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): WindowsConfig? {
        // A fresh WindowsConfigType is created per call only to supply the reflective target type.
        return ConfigReaders.read(config, path, WindowsConfigType().type)
    }
}
