/*
 * Property delegate that returns a value already read and converted, so each access does no config
 * lookup or conversion.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertValueDelegate<T : Any?, V: Any?>(private val converted: Any?)
    : ReadOnlyProperty<Any?, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return converted as V
    }
}
