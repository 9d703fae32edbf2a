/*
 * Supplies the delegate for a mandatory HTTPServerConfig property. It reads the section eagerly in
 * provideDelegate and wraps the result in RequiredHttpServerConfigValue, which returns it on every
 * access. A null read fails immediately instead of surfacing later as a missing value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredHttpServerConfig<T, D>(
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, HTTPServerConfig>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, HTTPServerConfig> {
        // Leading underscores are removed before kebab-casing, so _server and server read the same
        // key.
        val path = property.name.trimStart('_').toKebabCase()
        // A null read becomes ConfigException.Missing carrying the config origin and the
        // kebab-case path, so the owner cannot be built without this section.
        val value: HTTPServerConfig = ConfigReaders.read(config, path, HttpServerConfigType().type)
            ?: throw ConfigException.Missing(config.origin(), path)
        return RequiredHttpServerConfigValue<T, HTTPServerConfig>(value)
    }
}
