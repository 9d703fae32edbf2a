/*
 * Supplies the delegate for an optional WindowsConfig property, using a key derived from the
 * property name. When preread is true, the section is decoded here once and held by
 * WindowsConfigOptPreread. Otherwise WindowsConfigOptLazy decodes it on each access. Null results
 * pass through in both modes.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigOpt<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, WindowsConfig?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, WindowsConfig?> {
        // Leading underscores are stripped before kebab-casing, so _windows and windows map to one
        // config key.
        val path = property.name.trimStart('_').toKebabCase()
        // Preread makes read errors appear during initialization of the owner and freezes the
        // value.
        return if (preread) {
            WindowsConfigOptPreread<T, WindowsConfig?>(ConfigReaders.read(config, path, WindowsConfigType().type))
        } else {
            WindowsConfigOptLazy<T, WindowsConfig?>(config, path)
        }
    }
}
