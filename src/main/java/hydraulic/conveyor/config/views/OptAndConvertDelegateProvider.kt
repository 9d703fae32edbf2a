package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** This delegate provider allows for a conversion function between what's in the config and the value the config
 * presents. */
class OptAndConvertDelegateProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<JVMConfig.Launcher>?>> {
    /**
     * Reads and converts once, when the property is declared, so a bad value fails then and not on
     * first access.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<JVMConfig.Launcher>?> {
        // Leading underscores are not part of the config key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        val raw = config.read<Any>(key, type)
        // An absent value yields null without calling convert.
        val converted = raw?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                // Any converter failure becomes a BadValue for this key; an exception without a
                // message gets one naming the key and its class.
                val msg = e.message ?: "$key failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(key, msg, e)
            }
        }
        return ConvertedConstantDelegate(converted)
    }
}
