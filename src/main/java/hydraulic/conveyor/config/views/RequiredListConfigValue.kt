/*
 * Returns the list read at delegation time on every access; the erased cast to V checks nothing
 * here.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredListConfigValue<T, V>(private val value: Any?) : ReadOnlyProperty<T, V> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return value as V
    }
}
