/*
 * Supplies a delegate for a required MSIXConfig property. When a property is delegated to it, the
 * key is worked out from the property's name, and ConfigReaders reads the raw value at the given
 * Type. The raw value then goes through convert. A null read raises ConfigException.Missing, and
 * any exception from convert is rethrown as ConfigException.BadValue. All of this runs once, when
 * the delegate is created, and getValue only returns the stored result.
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

class WindowsConfigManifestsSpecialInlinedReqAndConvertClosure2(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> MSIXConfig,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, MSIXConfig>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, MSIXConfig> = object :
            ReadOnlyProperty<Any?, MSIXConfig> {
            // This is filled in init, so a missing or invalid setting fails when the owning
            // property is initialised, not on first read.
            private val value: MSIXConfig

            init {
                // The config key is the property name without leading underscores, in kebab case.
                val name = property.name.trimStart('_')
                value =
                    run {
                        val raw =
                            ConfigReaders.read(config, name.toKebabCase(), type)
                                ?: throw ConfigException.Missing(config.origin(), name.toKebabCase())
                        // Only exceptions from convert are caught here, so the Missing exception
                        // above passes through unchanged.
                        try {
                            convert(raw)
                        } catch (e: Exception) {
                            val key = name.toKebabCase()
                            // The origin comes from the key's own value, so the error points at
                            // where the bad setting was written. If the exception has no message,
                            // a fallback names the key and the exception's class.
                            throw ConfigException.BadValue(
                                config.getValue(key).origin(),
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
            ): MSIXConfig = value
        }
}
