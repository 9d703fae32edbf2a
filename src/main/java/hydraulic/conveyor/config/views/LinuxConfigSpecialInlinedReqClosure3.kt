/*
 * Reads a required AppConfig.CompressionLevel once, when the property is delegated, and hands back
 * a delegate that returns that cached value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedReqClosure3<T, V>(
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, AppConfig.CompressionLevel>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, AppConfig.CompressionLevel> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        // The target type is taken from the holder's type property. A null result aborts
        // delegation with ConfigException.Missing for this path, so the owning object cannot
        // finish initialising without it.
        val value: AppConfig.CompressionLevel = ConfigReaders.read(config, path, LinuxConfigSpecialInlinedReqClosure3x1().type)
            ?: throw ConfigException.Missing(config.origin(), path)
        return LinuxConfigSpecialInlinedReqClosure3x2(value)
    }
}
