/*
 * Returns the map passed at construction unchanged on every read of the property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigMapDelegate<T, V : Any>(private val converted: V) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    return converted
  }
}
