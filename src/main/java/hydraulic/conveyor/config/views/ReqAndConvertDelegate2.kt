/*
 * Reads a required setting once, when the delegate is provided, at the kebab-cased property name.
 * It converts the setting with the caller's function and returns a property fixed to the resulting
 * string. A null read raises ConfigException.Missing against the whole config's origin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertDelegate2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (D) -> String
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
  override fun provideDelegate(thisRef: Any?,
                               property: KProperty<*>): ReadOnlyProperty<Any?, String> {
    val kebabPath = property.name.trimStart('_').toKebabCase()
    val value = ConfigReaders.read<D?>(config, kebabPath, type) ?: throw ConfigException.Missing(
        config.origin(), kebabPath)
    // Any exception from convert is rewrapped as BadValue, carrying the value's own origin and
    // keeping the original as the cause.
    val converted = try {
      convert(value)
    } catch (e: Exception) {
      throw ConfigException.BadValue(
          config.getValue(kebabPath).origin(),
          kebabPath,
          e.message ?: "$kebabPath failed validation (${e::class.java.simpleName})",
          e
      )
    }
    return ReqAndConvertProperty<String, D>(converted)
  }
}
