/*
 * Holds a value read ahead of time and returns it unchanged on every get.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedOptDefaultClosure1x2<in T, out V>(private val value: V) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? = value
}
