/*
 * Reads a required string for the property's derived path and converts it once, when the delegate
 * is provided. The result is wrapped in a ConvertedValueDelegate that returns it unchanged
 * thereafter.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (v: String) -> D
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, D> {
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        // A null read becomes ConfigException.Missing, carrying the whole config's origin.
        val value = config.read<String>(path, type) ?: throw ConfigException.Missing(config.origin(), path)
        return ConvertedValueDelegate<T, D>(try {
            convert(value)
        } catch (e: Exception) {
            // Any conversion exception is rewrapped as BadValue pointing at the value's own
            // origin; without a message, the text becomes, for example, "signing-key failed
            // validation (IllegalArgumentException)".
            throw ConfigException.BadValue(
                config.getValue(path).origin(),
                path,
                e.message ?: "$path failed validation (${e.javaClass.simpleName})",
                e
            )
        })
    }
}
