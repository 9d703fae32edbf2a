/*
 * Returns the string given at construction on each access. No config lookup happens here.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredStringValue2<in T, out V>(
    private val value: String,
) : ReadOnlyProperty<T, String> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): String {
        return value
    }
}
