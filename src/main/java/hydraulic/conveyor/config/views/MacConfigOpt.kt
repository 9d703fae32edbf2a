/*
 * Supplies the delegate for an optional MacConfig property and derives its config key from the
 * property name. With preread, the section is decoded once here and kept by MacConfigOptPreread.
 * Without it, MacConfigOptLazy decodes it again on every access. Either way a null result stays
 * null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MacConfigOpt<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, MacConfig?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, MacConfig?> {
        // Leading underscores are stripped before kebab-casing, so _mac and mac resolve to the
        // same config key.
        val path = property.name.trimStart('_').toKebabCase()
        // Preread moves read failures to construction time of the owner, and later config changes
        // are not seen.
        return if (preread) {
            MacConfigOptPreread<T, MacConfig?>(ConfigReaders.read(config, path, MacConfigType().type))
        } else {
            MacConfigOptLazy<T, MacConfig?>(config, path)
        }
    }
}
