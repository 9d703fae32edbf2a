/*
 * Turns a required string-list config entry into a property delegate. The entry is read once, when
 * the delegate is provided, using StringListTypeHolder's type, and is served through
 * ConstantDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SiteConfigSpecialInlinedReqClosure5(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        // Leading underscores are stripped, so properties named _foo and foo resolve to the same
        // key.
        val key = property.name.trimStart('_').toKebabCase()
        return ConstantDelegate(
            ConfigReaders.read(
                config, key, StringListTypeHolder().type,
            ) ?: throw ConfigException.Missing(config.origin(), key)
        )
    }
}
