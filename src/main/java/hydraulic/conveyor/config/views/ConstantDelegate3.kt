package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A delegate that always returns the same, already read value.
 */
internal class ConstantDelegate3<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    /**
     * thisRef and property are ignored, so every read gives the same value.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
