/*
 * Reads the config entry named after the delegated property as type D and turns it into a
 * ConfigAsINIFile. Kotlin calls provideDelegate once when the property is initialised, so reading,
 * conversion and any error all happen then. ConfigINIFileDelegate then only hands back the stored
 * result.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigINIFileDelegateProvider<T : Any, D>(
  private val config: Config,
  private val type: Type,
  private val convert: (D) -> ConfigAsINIFile
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ConfigAsINIFile>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ConfigAsINIFile> {
    // Strip leading underscores
    val prefixStripped = property.name.dropWhile { it == '_' }
    // Convert the property name to kebab case
    val name = prefixStripped.toKebabCase()
    // A null read result means the entry is absent. It is reported against the whole config's
    // origin, since there is no value to point at.
    @Suppress("UNCHECKED_CAST")
    val cfg: D = ConfigReaders.read<D>(config, name, type)
      ?: throw ConfigException.Missing(config.origin(), name)
    // Any converter exception becomes BadValue at the entry's own origin, with the cause kept. A
    // null message falls back to the entry name and exception class.
    val converted: ConfigAsINIFile = try {
      convert(cfg)
    } catch (e: Exception) {
      throw ConfigException.BadValue(config.getValue(name).origin(), name, e.message ?: "$name failed validation (${e.javaClass.simpleName})", e)
    }
    return ConfigINIFileDelegate(converted)
  }
}
