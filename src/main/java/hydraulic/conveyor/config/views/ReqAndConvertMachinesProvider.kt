/*
 * Reads and converts a required key once, when the property is delegated, and stores the result in
 * a ReqAndConvertMachinesValue typed as a sorted set of Machine.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import java.util.SortedSet
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertMachinesProvider<T, D>(private val config: Config, private val type: Type,
                                  private val convert: (Any) -> D) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SortedSet<Machine>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, SortedSet<Machine>> {
        val key = property.name.trimStart('_').toKebabCase()
        // Because reading happens in provideDelegate, a missing key fails while the owning object
        // is being built, not on first access.
        val raw = ConfigReaders.read(config, key, type) ?:
            throw ConfigException.Missing(config.origin(), key)

        return ReqAndConvertMachinesValue(try {
            convert(raw)
        } catch (e: Exception) {
            // For example, if the conversion throws IllegalArgumentException with no message, the
            // BadValue text becomes "<key> failed validation (IllegalArgumentException)".
            throw ConfigException.BadValue(
                config.getValue(key).origin(), key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        })
    }
}
