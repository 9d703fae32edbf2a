/*
 * Returns a list fixed when the delegate was provided, already defaulted, so it is never null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrListPrereadProperty<T, V>(
    private val value: List<String>
) : ReadOnlyProperty<Any?, List<String>> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> = value
}
