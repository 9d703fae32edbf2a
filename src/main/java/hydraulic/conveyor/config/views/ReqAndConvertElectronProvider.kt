/*
 * Reads a required config key once, when the property is delegated. It then runs the supplied
 * conversion on the value and stores the result in a ReqAndConvertElectronValue delegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertElectronProvider<T, D>(private val config: Config, private val type: Type,
                                  private val convert: (Any) -> D) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ElectronConfig> {
        val key = property.name.trimStart('_').toKebabCase()
        // A null read counts as absent, so delegation throws ConfigException.Missing against the
        // whole config's origin.
        val raw = ConfigReaders.read(config, key, type) ?:
            throw ConfigException.Missing(config.origin(), key)

        return ReqAndConvertElectronValue(try {
            convert(raw)
        } catch (e: Exception) {
            // Any conversion exception becomes BadValue at the key's own origin. If the exception
            // has no message, the text names the key and the exception class.
            throw ConfigException.BadValue(
                config.getValue(key).origin(), key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        })
    }
}
