/*
 * A read-only delegate that hands back an already converted value, so no lookup or conversion
 * happens on read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ConvertedDelegate<T, V>(private val converted: V) : ReadOnlyProperty<T, V> {
  override operator fun getValue(thisRef: T, property: KProperty<*>): V {
    return converted
  }
}
