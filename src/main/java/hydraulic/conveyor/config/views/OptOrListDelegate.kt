/*
 * Builds the delegate for an optional string-or-list setting whose path is the kebab-cased
 * property name. With preread, the default is substituted at provide time and the fixed result is
 * stored. Otherwise OptOrListConfigProperty applies the same default on each access. Either way
 * the property type is a non-null List<String>.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrListDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: List<String>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
  override fun provideDelegate(thisRef: Any?,
                               property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
    val kebabPath = property.name.trimStart('_').toKebabCase()
    return if (preread) {
      val value = ConfigReaders.read<List<String>?>(config, kebabPath,
          OptOrListPrereadType().type) ?: defaultValue
      OptOrListPrereadProperty<Any?, List<String>>(value)
    } else {
      OptOrListConfigProperty<Any?, List<String>>(config, kebabPath, defaultValue)
    }
  }
}
