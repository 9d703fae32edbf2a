/*
 * Binds a nullable String property to the config path derived from its name. Depending on preread,
 * it reads the value immediately into a fixed delegate, or returns a delegate that reads config
 * again on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalDelegateProviderA<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        // Leading underscores are stripped before kebab conversion, so _foo and foo map to one
        // path.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        if(preread) {
            // Reading happens once, at delegation time.
            val value: String? = config.read(path, OptionalPrereadTypeHolderA().type)
            return OptionalPrereadDelegateA<T, String?>(value)
        } else {
            return OptionalLazyDelegateA<T, String>(config, path)
        }
    }
}
