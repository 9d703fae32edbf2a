/*
 * Builds a nullable delegate for a config-backed property, deciding once at delegation time
 * whether the value is read eagerly or on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigSpecialInlinedOptDefaultClosure1<T, V>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, V?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, V?> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        // With preread the read happens here, so its result is fixed at delegation; otherwise only
        // the path is kept and read on each get.
        return if (preread)
            LinuxConfigSpecialInlinedOptDefaultClosure1x2(ConfigReaders.read(config, path, LinuxConfigSpecialInlinedOptDefaultClosure1x1().type)) else
            LinuxConfigSpecialInlinedOptDefaultClosure1x3(config, path)
    }
}
