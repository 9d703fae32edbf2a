/*
 * Yields the string list read by its provider, returned as-is with an unchecked cast to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredStringListDelegate<in T, out V>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return value as V
    }
}
