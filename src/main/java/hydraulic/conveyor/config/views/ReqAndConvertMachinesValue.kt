/*
 * Returns the value already converted by the provider, cast unchecked to V, without reading the
 * config again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertMachinesValue<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        @Suppress("UNCHECKED_CAST")
        return converted as V
    }
}
