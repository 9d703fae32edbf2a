package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A delegate that always returns the same, already converted value.
 */
internal class ConvertedConstantDelegate2<T, V>(private val converted: V) : ReadOnlyProperty<T, V> {
    /**
     * Conversion happened before construction, so reads never convert again.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = converted
}
