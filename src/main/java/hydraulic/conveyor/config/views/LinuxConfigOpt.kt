/*
 * Supplies the delegate for an optional LinuxConfig property and keys it by the property's name.
 * When preread is true, the section is read once in provideDelegate and given to a preread holder.
 * Otherwise the config and path go to a lazy holder. A null read is passed on rather than
 * rejected.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LinuxConfigOpt<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, LinuxConfig?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, LinuxConfig?> {
        // Leading underscores are dropped before kebab-casing, so a backing property named _linux
        // maps to the same key as linux.
        val path = property.name.trimStart('_').toKebabCase()
        // In preread mode any read error is raised while the owning object is initialized, not
        // when the property is accessed.
        return if (preread) {
            LinuxConfigOptPreread<T, LinuxConfig?>(ConfigReaders.read(config, path, LinuxConfigType().type))
        } else {
            LinuxConfigOptLazy<T, LinuxConfig?>(config, path)
        }
    }
}
