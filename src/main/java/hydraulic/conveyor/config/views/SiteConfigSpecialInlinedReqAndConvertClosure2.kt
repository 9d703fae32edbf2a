/*
 * Builds the delegate for a required URI property. When the delegate is provided, it turns the
 * property name into a config key and reads that key with the supplied reflective type. It then
 * runs the conversion once and wraps the result in a delegate that returns it on every access.
 * Missing keys and failed conversions are thrown as Typesafe Config exceptions at that point, not
 * on later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SiteConfigSpecialInlinedReqAndConvertClosure2(private val config: Config, private val type: Type, private val convert: (Any) -> URI) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, URI> {
        val key = property.name.trimStart('_').toKebabCase()

        val read = ConfigReaders.read(
            config, key, type
        ) ?: throw ConfigException.Missing(
            config.origin(), key
        )

        val converted = try {
            convert(read)
        } catch (e: Exception) {
            // Points the error at the offending value's origin. If the exception carries no
            // message, a fallback message names the key and the exception's class.
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})", e
            )
        }

        return ConvertedConstantDelegate(converted)
    }
}
