/*
 * Reads a required LinuxConfig.AppStream value at delegation time and returns a delegate that
 * keeps serving that one result.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedReqClosure6<T, V>(
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, LinuxConfig.AppStream>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, LinuxConfig.AppStream> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        // The type comes from the 6x1 holder. If the reader yields null, delegation throws
        // ConfigException.Missing, so the owner fails during initialisation rather than on later
        // access.
        val value: LinuxConfig.AppStream = ConfigReaders.read(config, path, LinuxConfigSpecialInlinedReqClosure6x1().type)
            ?: throw ConfigException.Missing(config.origin(), path)
        return LinuxConfigSpecialInlinedReqClosure6x2(value)
    }
}
