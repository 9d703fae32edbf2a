/*
 * Returns the non-null value captured when the property was delegated, cast unchecked to V on each
 * read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqValue<T, V>(private val value: Any) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
