/*
 * Reads a required key once, when the property is delegated, using ReqType's type. The raw value
 * is passed unconverted to a ReqValue delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqProvider<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, URI> {
        val key = property.name.trimStart('_').toKebabCase()
        // A null result is treated as missing. The exception uses the origin of the whole config,
        // since no value exists at the key.
        val raw = ConfigReaders.read(config, key, ReqType().type) ?:
            throw ConfigException.Missing(config.origin(), key)
        return ReqValue(raw)
    }
}
