/*
 * Resolves a delegated property of type WindowsConfig.Updates by deriving a config key from the
 * property name, reading the raw ConfigValue and passing it through the supplied convert function.
 * All of this runs once, inside provideDelegate, and the result is frozen into an
 * OptAndConvertValueDelegate. An absent value stays null and convert is not called. Any exception
 * thrown by convert is rethrown as a ConfigException.BadValue tied to the key.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValue
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigSpecialInlinedOptAndConvertClosure2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Updates>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig.Updates> {
        // Leading underscores are stripped before the kebab conversion, so a property named
        // _updates and one named updates look up the same key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()

        // A null from read short-circuits the let, so the property is optional and ends up null
        // instead of raising Missing.
        val value = config.read<ConfigValue>(key, type)?.let {
            try {
                convert(it)
            } catch (ex: Exception) {
                // The original exception's message is kept when present; otherwise, for key
                // "updates" and an IllegalArgumentException with a null message, the text becomes
                // "updates failed validation (IllegalArgumentException)".
                throw ConfigException.BadValue(key, ex.message ?: "$key failed validation (${ex::class.java.simpleName})", ex)
            }
        }

        return OptAndConvertValueDelegate<Any?, WindowsConfig.Updates>(value)
    }
}
