/*
 * Re-reads its config path on each get rather than caching, so every access repeats the
 * ConfigReaders lookup and any failure it raises.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedOptDefaultClosure1x3<in T, V>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? =
        ConfigReaders.read(config, path, LinuxConfigSpecialInlinedOptDefaultClosure1x3x1().type)
}
