/*
 * For each delegated property, reads the property's config key either once, when the property is
 * set up, or on every access, depending on the preread flag.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefaultProvider<T, D>(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Leading underscores are stripped before kebab-casing, so properties named _version and
        // version both read the same key.
        val key = property.name.trimStart('_').toKebabCase()
        return if (preread) {
            OptDefaultPrereadValue(ConfigReaders.read(config, key, OptDefaultPrereadType().type))
        } else {
            OptDefaultLazyValue(config, key)
        }
    }
}
