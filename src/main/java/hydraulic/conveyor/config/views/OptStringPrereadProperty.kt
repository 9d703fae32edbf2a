/*
 * Returns a string, possibly null, that OptStringDelegate read once, at provide time.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptStringPrereadProperty<T, V>(
    private val value: String?
) : ReadOnlyProperty<Any?, String?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): String? = value
}
