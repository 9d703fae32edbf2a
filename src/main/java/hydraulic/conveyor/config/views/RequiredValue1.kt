/*
 * Returns the single value given at construction on every read, whatever the owner or property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredValue1<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        return this.value
    }
}
