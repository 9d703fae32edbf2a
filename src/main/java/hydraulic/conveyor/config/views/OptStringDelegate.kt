/*
 * Picks between an eager and a lazy reader for an optional string property, using the property
 * name without leading underscores, kebab-cased, as the path. Preread reads once at provide time
 * and stores the result; otherwise each get consults the config.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptStringDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
  override fun provideDelegate(thisRef: Any?,
                               property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
    val kebabPath = property.name.trimStart('_').toKebabCase()
    return if (preread) {
      val value = ConfigReaders.read<String?>(config, kebabPath, OptStringPrereadType().type)
      OptStringPrereadProperty<Any?, String?>(value)
    } else {
      OptStringConfigProperty<Any?, String?>(config, kebabPath)
    }
  }
}
