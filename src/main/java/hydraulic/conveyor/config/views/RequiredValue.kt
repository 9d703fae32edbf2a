/*
 * Returns the non-null value given at construction, typed as Any, on each access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredValue<in T, out V>(
    private val value: Any,
) : ReadOnlyProperty<T, Any> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): Any {
        return value
    }
}
