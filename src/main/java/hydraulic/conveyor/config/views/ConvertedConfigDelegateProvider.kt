/*
 * Reads a config value named after a delegated property, converts it to an InputDefinition and
 * binds the result. Both steps run once in provideDelegate, so errors appear when the owner is
 * built, not on later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ConvertedConfigDelegateProvider<T, D> (
  private val config: Config,
  private val type: Type,
  private val convert: (Any) -> InputDefinition
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, InputDefinition>> {

  override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, InputDefinition> {
    val name = property.name.dropWhile { it == '_' }.toKebabCase()

    val value = ConfigReaders.read(config, name, type)
      ?: throw ConfigException.Missing(config.origin(), name)

    val converted = try {
      convert(value)
    } catch (e: Exception) {
      // A failed conversion becomes BadValue at the value's own origin, with a generated message
      // when the exception carries none.
      throw ConfigException.BadValue(
        config.getValue(name).origin(), name, e.message ?: "$name failed validation (${e.javaClass.simpleName})", e
      )
    }

    return ConvertedDelegate(converted)
  }
}
