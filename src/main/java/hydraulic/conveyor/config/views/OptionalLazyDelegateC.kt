/*
 * Reads the path from config on every property access, using the C type holder, so results are
 * never cached.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalLazyDelegateC<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? = config.read(path, OptionalLazyTypeHolderC().type)
}
