/*
 * Supplies a property delegate that reads a required Set<String> under the kebab-cased property
 * name when the owner initializes the property. It then returns that set on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredSetConfigDelegate<T, D> (
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Set<String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Set<String>> {
        // Leading underscores are dropped before the property name becomes a config key.
        val key = property.name.trimStart('_').toKebabCase()

        // read's result is kept unconverted. A null from it throws Missing at the config's origin,
        // during the owner's construction.
        val converted = config.read(key, RequiredSetConfigType().type)
            ?: throw ConfigException.Missing(config.origin(), key)

        return RequiredSetConfigValue(converted)
    }
}
