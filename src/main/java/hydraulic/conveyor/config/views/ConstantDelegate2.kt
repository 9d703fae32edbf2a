/*
 * A read-only delegate that returns the value given at construction on every read, whatever the
 * owner.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ConstantDelegate2<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
  override operator fun getValue(thisRef: T, property: KProperty<*>): V {
    return value
  }
}
