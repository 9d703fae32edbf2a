/*
 * Constant delegate: each get returns the same value captured when it was built.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedReqClosure2x2<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
