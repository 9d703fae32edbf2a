/*
 * Returns the object converted at delegation time on every read; the erased cast to V checks
 * nothing here.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConvertedLauncherConfigValue<T, V>(
    private val converted: Any?
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return converted as V
    }
}
