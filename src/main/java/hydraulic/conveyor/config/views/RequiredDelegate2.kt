/*
 * Looks up a required String once, at delegate provision, and stores it in RequiredValue2, so
 * later reads of the property never touch the Config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredDelegate2<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<Any?, String>> {
    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val key = property.name.trimStart('_').toKebabCase()
        val type = object : TypeHolder<String, Any>() {}.type
        // Only a null result counts as missing and throws ConfigException.Missing; an empty string
        // is kept.
        val v = config.read<String?>(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        return RequiredValue2(v)
    }
}
