/*
 * Property delegate that reads a Boolean from its Config at a fixed path on every access, so each
 * access repeats the lookup instead of holding a snapshot.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefaultConfigDelegate<T : Any?, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<Any?, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        // The anonymous TypeHolder subclass gives the Boolean type that read needs; the cast to V
        // is unchecked, so a mismatched V is not caught here.
        val type = object : TypeHolder<Boolean, Type>() {}.type
        return this.config.read<Boolean>(path, type) as V
    }
}
