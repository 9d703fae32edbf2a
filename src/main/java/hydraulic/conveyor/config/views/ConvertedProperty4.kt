/*
 * Delegate that returns the one value given at construction, unchanged, on every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConvertedProperty4<T, V>(private val converted: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return converted
    }
}
