/*
 * Returns the value given at construction on every get, without reading config again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedReqAndConvertClosure2x1<T, V>(private val converted: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = converted
}
