/*
 * Reads an optional string from path on each access. A nullable result is passed through
 * unchanged, with no default applied.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptStringConfigProperty<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<Any?, String?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): String? =
      ConfigReaders.read(config, path, OptStringConfigType().type)
}
