/*
 * Resolves a delegated Boolean property from a key derived from its name, choosing at delegation
 * time between a value read once and a delegate that reads the config on each access. Unlike the
 * Req closures, a missing value is not turned into an exception.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptDefaultClosure<T, D>(private val preread: Boolean, private val config: Config): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        // Leading underscores are dropped before the kebab conversion, so the same key serves
        // _flag and flag.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()

        // Either read the value once now, or read it again on every access.
        return if (preread) {
            // Reading now means later changes seen through config are ignored; a null result is
            // stored as is.
            val value = config.read<Boolean>(key, WindowsConfigSpecialInlinedOptDefaultClosure1x1().type)
            OptDefaultValueDelegate<Any?, Boolean>(value)
        } else {
            // This delegate keeps the Config and key, so every access repeats the read.
            OptDefaultConfigDelegate<Any?, Boolean>(config, key)
        }
    }
}
