/*
 * Reads an optional string-or-list setting on every get. When the read yields null, it falls back
 * to defaultValue, so callers never see null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrListConfigProperty<T, V>(
    private val config: Config,
    private val path: String,
    private val defaultValue: List<String>
) : ReadOnlyProperty<Any?, List<String>> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> =
      ConfigReaders.read(config, path, OptOrListConfigType().type) ?: defaultValue
}
