/*
 * Supplies a String property delegate that reads a config value of a given type, converts it once,
 * and reports a missing key or failed conversion as ConfigException.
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

class MSIXConfigSpecialInlinedReqAndConvertClosure2(private val config: Config, private val type: Type, private val convert: (Any?) -> Any?)
    : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>>
{
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // All leading underscores are stripped first, so __name and name give the same key.
        val key = property.name.trimStart('_').toKebabCase()

        return config.read<Any?>(key, type)?.let {
            val converted = try {
                convert(it)
            } catch (t: Exception) {
                // Converter failures become BadValue at the value's origin, with a fallback
                // message when the exception has none.
                throw ConfigException.BadValue(
                        config.getValue(key).origin(),
                        key,
                        t.message ?: "$key failed validation (${t.javaClass.simpleName})",
                        t)
            }
            ReadOnlyProperty<Any?, String> { _, _ ->
                converted as String
            }
        } ?: throw ConfigException.Missing(config.origin(), key)
    }
}
