/*
 * Reads a required boolean setting once, when a delegated property is declared, and binds it to
 * that property. A missing key fails at once with ConfigException.Missing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredBooleanDelegateProvider<T, D>(private val config: Config) :
  PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
  override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
    // Leading underscores are dropped before kebab-casing, so _foo and foo read the same key.
    val name = property.name.dropWhile { it == '_' }.toKebabCase()
    val value = ConfigReaders.read(config, name, BooleanTypeReader().type)
      ?: throw ConfigException.Missing(config.origin(), name)
    return ConstantDelegate(value as Boolean)
  }
}
