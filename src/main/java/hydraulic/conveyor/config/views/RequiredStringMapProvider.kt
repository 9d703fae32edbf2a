/*
 * Reads a mandatory Map<String, String> config key once during property initialization and serves
 * it through a RequiredStringMapDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredStringMapProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<String, String>?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Map<String, String>?> {
        // Leading underscores are not part of the config key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        // The key is the property name minus leading underscores, kebab-cased; the map type comes
        // from RequiredStringMapTypeHolder.
        val raw = config.read(key, RequiredStringMapTypeHolder().type)
        if (raw == null) {
            // A null read throws here, so the problem is caught before any access.
            throw ConfigException.Missing(config.origin(), key)
        }
        return RequiredStringMapDelegate(raw)
    }
}
