/*
 * Property delegate that returns a stored Boolean read earlier; it does the same work as
 * ReqBooleanValueDelegate, casting without any check.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqBooleanValueDelegate2<T : Any?, V: Any?>(private val value: Any?)
    : ReadOnlyProperty<Any?, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value as V
    }
}
