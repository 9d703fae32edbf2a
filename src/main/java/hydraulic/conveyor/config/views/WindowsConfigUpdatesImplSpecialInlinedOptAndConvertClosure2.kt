/*
 * Gives a delegate for an optional Int? property. The key's value is read as a String and passed
 * through convert. Unlike the required variants, a null read is not an error: it leaves the
 * property null, and convert is never called. Exceptions from convert are rethrown as
 * ConfigException.BadValue. The work is done once, when the delegate is created.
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

class WindowsConfigUpdatesImplSpecialInlinedOptAndConvertClosure2(
    private val config: Config,
    private val type: Type,
    private val convert: (String) -> Int?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int?>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Int?> = object :
            ReadOnlyProperty<Any?, Int?> {
            private val value: Int?

            init {
                // The config key is the property name without leading underscores, in kebab case.
                val name = property.name.trimStart('_')
                // The safe call skips convert when the read gives null. convert itself may also
                // return null, so a null property can mean either case.
                value =
                    ConfigReaders.read<String>(config, name.toKebabCase(), type)?.let {
                        try {
                            convert(it)
                        } catch (e: Exception) {
                            val key = name.toKebabCase()
                            // This BadValue form takes no origin, so the error names only the key,
                            // not where it was set. The original exception is kept as the cause.
                            throw ConfigException.BadValue(
                                key,
                                e.message ?: "${key} failed validation (${e::class.java.simpleName})",
                                e,
                            )
                        }
                    }
            }

            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ): Int? = value
        }
}
