/*
 * Returns the WindowsConfig, or null, that was read before this holder existed. Every access
 * yields that same stored value.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigOptPreread<in T, out V>(
    private val value: WindowsConfig?,
) : ReadOnlyProperty<T, WindowsConfig?> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): WindowsConfig? {
        return value
    }
}
