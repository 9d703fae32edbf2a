/*
 * Reads a required key as a Config, named after the delegated property, once as the owning object
 * initializes it, then returns that same object on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqProvider9<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Config>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Config> {
        // Leading underscores are stripped first, so _section and section read one key.
        val name = property.name.trimStart('_').toKebabCase()

        // A null from read fails initialization with Missing at the config's origin.
        val value = config.read<Config>(name) ?: throw ConfigException.Missing(config.origin(), name)

        return object : ReadOnlyProperty<Any?, Config> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Config {
                return value
            }
        }
    }
}
