/*
 * Decides how a delegated optional-boolean property is read. The property name is turned into the
 * config path. With preread, the value is read once when the delegate is provided, so read errors
 * surface as soon as the declaring object is built; otherwise every access reads the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptBooleanDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean?>> {
  override fun provideDelegate(thisRef: Any?,
                               property: KProperty<*>): ReadOnlyProperty<Any?, Boolean?> {
    // Leading underscores are dropped before kebab-casing, so a property _signApp is looked up at
    // the kebab-cased form of signApp.
    val kebabPath = property.name.trimStart('_').toKebabCase()
    return if (preread) {
      val value = ConfigReaders.read<Boolean?>(config, kebabPath, OptBooleanPrereadType().type)
      OptBooleanPrereadProperty<Any?, Boolean?>(value)
    } else {
      OptBooleanConfigProperty<Any?, Boolean?>(config, kebabPath)
    }
  }
}
