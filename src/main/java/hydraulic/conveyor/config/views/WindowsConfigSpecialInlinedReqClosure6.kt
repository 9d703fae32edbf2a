/*
 * Supplies a Kotlin property delegate that reads a required string from a Typesafe Config. The
 * lookup runs in provideDelegate, when the delegated property is set up, so a missing key fails
 * then rather than on first access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedReqClosure6<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Leading underscores are dropped before the property name is turned into a config key.
        val key = property.name.trimStart('_').toKebabCase()
        // A null result from ConfigReaders.read is reported as ConfigException.Missing, carrying
        // the config's origin and the derived key.
        val value = ConfigReaders.read(config, key, object: TypeHolder<String, Type>(){}.type) ?: throw ConfigException.Missing(config.origin(), key)

        // The getter returns the value captured above, so later reads never consult the config
        // again.
        return object : ReadOnlyProperty<Any?, String> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): String = value
        }
    }
}
