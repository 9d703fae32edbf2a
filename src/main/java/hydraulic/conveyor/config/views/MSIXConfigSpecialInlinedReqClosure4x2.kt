/*
 * Read-only delegate returning the value fixed at construction on every access, whatever thisRef.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedReqClosure4x2<T, V : Any>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>) = value
}
