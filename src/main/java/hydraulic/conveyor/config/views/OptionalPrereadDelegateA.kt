/*
 * Returns the value fixed at construction on every read, without consulting config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalPrereadDelegateA<T, V>(private val value: V) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}
