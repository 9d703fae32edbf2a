/*
 * Returns a boolean that OptBooleanDelegate read once, ignoring later config changes.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptBooleanPrereadProperty<T, V>(
    private val value: Boolean?
) : ReadOnlyProperty<Any?, Boolean?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? = value
}
