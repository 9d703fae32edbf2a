/*
 * Reads a required config entry for a delegated Kotlin property, converts it with the supplied
 * function into a JVMConfig.Launcher, and returns a holder that gives back that object on each
 * access. provideDelegate runs when the owner initializes the property, so a missing key or a
 * failed conversion throws during construction, not on first read.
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

class ConvertedLauncherConfigDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> JVMConfig.Launcher
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig.Launcher>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig.Launcher> {
        // Leading underscores are dropped before the property name becomes a config key.
        val key = property.name.trimStart('_').toKebabCase()

        // A null from read counts as absent and is reported against the whole config's origin,
        // because the key has no value of its own to point at.
        val raw = config.read(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        // Conversion failures are reported as a bad value at the key's origin.
        val converted = try {
            convert(raw)
        } catch (e: Exception) {
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }

        return ConvertedLauncherConfigValue(converted)
    }
}
