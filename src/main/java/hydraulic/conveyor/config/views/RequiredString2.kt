/*
 * Works like RequiredString but wraps the string in RequiredStringValue2. It reads eagerly in
 * provideDelegate and fails when the read returns null. Every later access yields the stored
 * string.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredString2<T, D>(
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, String> {
        // Stripping leading underscores first means a backing field such as _title reads the key
        // of title.
        val path = property.name.trimStart('_').toKebabCase()
        // Null is turned into ConfigException.Missing, so a missing key stops construction of the
        // owning object.
        val value: String = ConfigReaders.read(config, path, RequiredStringType().type)
            ?: throw ConfigException.Missing(config.origin(), path)
        return RequiredStringValue2<T, String>(value)
    }
}
