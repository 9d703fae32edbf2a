/*
 * A property that reads an optional boolean from path on every get. Unlike the preread form, it
 * sees the config as it is at access time.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptBooleanConfigProperty<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<Any?, Boolean?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? =
      ConfigReaders.read(config, path, OptBooleanConfigType().type)
}
