/*
 * Returns the MacConfig, or null, that was read before this holder was made. Config is never read
 * again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MacConfigOptPreread<in T, out V>(
    private val value: MacConfig?,
) : ReadOnlyProperty<T, MacConfig?> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): MacConfig? {
        return value
    }
}
