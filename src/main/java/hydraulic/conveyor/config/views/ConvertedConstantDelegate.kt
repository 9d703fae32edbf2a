/*
 * Hands back an already converted value captured at construction; getValue ignores thisRef and
 * property and just casts it.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConvertedConstantDelegate<in T, out V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return converted as V
    }
}
