/*
 * Reads its config path afresh through ConfigReaders on every property access, using
 * OptDefaultLazyType's type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefaultLazyValue<T, V>(private val config: Config, private val path: String) :
    ReadOnlyProperty<T, V> {
    /**
     * The result is cast to V without a runtime check, because V is erased.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        ConfigReaders.read(config, path, OptDefaultLazyType().type) as V
}
