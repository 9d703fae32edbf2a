/*
 * Holds a value computed up front by ReqAndConvertDelegate2 and returns it on every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertProperty<T, V>(val converted: T) : ReadOnlyProperty<Any?, T> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): T = converted
}
