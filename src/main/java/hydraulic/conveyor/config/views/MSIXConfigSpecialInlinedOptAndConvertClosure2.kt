/*
 * Supplies a read-only property delegate whose value is read from the config once, when the
 * delegate is provided, then passed through the supplied convert function. The config key comes
 * from the property name, and the value is read as the given reflective type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedOptAndConvertClosure2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (value: Any?) -> Any) : PropertyDelegateProvider<T, ReadOnlyProperty<T, CPUArchitecture?>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, CPUArchitecture?>  {
        // Config key: property name without leading underscores, in kebab case.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()

        val value = config.read<Any>(key, type)

        // A null read result skips convert entirely, so the property yields null.
        val converted = value?.let {
            try {
                convert(it)
            }
            catch (t: Exception) {
                // Any converter exception becomes a BadValue for the key, keeping the original as
                // its cause; with no message, the text names the key and the exception class.
                throw ConfigException.BadValue(key, t.message ?: "$key failed validation (${t.javaClass.simpleName})", t)
            }
        }

        // The delegate is built over Any? and then cast, so the converted value is returned as is,
        // with no type check at this point.
        @Suppress("UNCHECKED_CAST")
        return ReadOnlyProperty<T, Any?> { _, _ -> converted } as ReadOnlyProperty<T, CPUArchitecture?>
    }
}
