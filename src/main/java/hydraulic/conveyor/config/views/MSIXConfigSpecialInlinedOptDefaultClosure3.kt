/*
 * Provides a delegate for an optional String setting whose config key is derived from the property
 * name. The preread flag decides whether the config is read once, when the delegate is provided,
 * or again on each property access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedOptDefaultClosure3<T, D>(
    private val preread: Boolean,
    private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String?>  {
        // Config key: property name without leading underscores, in kebab case.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()

        // With preread, a read failure surfaces when the owning object initialises the property;
        // otherwise it surfaces at each get.
        return if (preread) {
            val value = config.read(key, object : TypeHolder<String, Type>() {}.type) as String?
            ReadOnlyProperty<T, String?> { _, _ -> value }
        } else {
            // No value is cached here, so every access repeats the lookup and type conversion.
            ReadOnlyProperty<T, String?> { _, _ -> config.read(key, object : TypeHolder<String, Type>() {}.type) as String? }
        }
    }
}
