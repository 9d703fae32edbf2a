/*
 * Property delegate that performs the config lookup for path on every access rather than once.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigValueDelegate<in T, out V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // The cast is erased, so a type mismatch only surfaces where the caller uses the value.
        return config.read(path, OptDefaultPathTypeHolder().type) as V
    }
}
