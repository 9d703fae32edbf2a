/*
 * Resolves a required key named after the delegated property, reads it as type, passes it through
 * convert and keeps the JVMConfig result. provideDelegate runs when the owning object initializes
 * the property, so failures surface then, not on later reads.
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

class ReqAndConvertProvider2<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> JVMConfig
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig> {
        // Leading underscores are dropped before kebab-casing, so _foo and foo resolve to one key.
        val name = property.name.trimStart('_').toKebabCase()
        val value = config.read(name, type) ?: throw ConfigException.Missing(config.origin(), name)

        val converted = try {
            convert(value)
        } catch (e: Exception) {
            val origin = config.getValue(name).origin()
            throw ConfigException.BadValue(
                origin, name,
                e.message ?: "$name failed validation (${e::class.java.simpleName})", e
            )
        }

        return object : ReadOnlyProperty<Any?, JVMConfig> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): JVMConfig {
                return converted
            }
        }
    }
}
