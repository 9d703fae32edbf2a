/*
 * Provides a delegate for a required String setting: the value is read once during delegate
 * creation, keyed by the property name, and every later get returns that same value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedReqClosure3<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String>  {
        // Config key: property name without leading underscores, in kebab case.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()

        // The reflective type read is computed afresh for each delegate created.
        val type = object : TypeHolder<String, Type>() {}.type

        // If read returns null, ConfigException.Missing reports the key and the config's origin,
        // and no delegate is produced.
        val value = config.read(key, type) as String? ?: throw ConfigException.Missing(config.origin(), key)

        return ReadOnlyProperty<T, String> { _, _ -> value }
    }
}
