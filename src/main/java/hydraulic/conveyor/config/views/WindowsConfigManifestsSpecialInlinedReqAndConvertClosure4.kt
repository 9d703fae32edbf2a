/*
 * Builds a delegate for a required WindowsConfig.Manifests.EXEConfig property, following the same
 * steps as the MSIXConfig variant. The property name has its leading underscores removed and is
 * turned into a kebab-case key. ConfigReaders reads the key at the supplied Type, and convert
 * turns that raw value into the EXEConfig. The value is produced eagerly inside the delegate's
 * init block and cached, so each getValue call returns the same instance.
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

class WindowsConfigManifestsSpecialInlinedReqAndConvertClosure4(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> WindowsConfig.Manifests.EXEConfig,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig> = object :
            ReadOnlyProperty<Any?, WindowsConfig.Manifests.EXEConfig> {
            // This holds the converted result; it is assigned exactly once, during delegate
            // creation.
            private val value: WindowsConfig.Manifests.EXEConfig

            init {
                // The config key is the property name without leading underscores, in kebab case.
                val name = property.name.trimStart('_')
                value =
                    run {
                        // A null result means the key could not be read, and this is reported as
                        // Missing against the config's origin, not the key's.
                        val raw =
                            ConfigReaders.read(config, name.toKebabCase(), type)
                                ?: throw ConfigException.Missing(config.origin(), name.toKebabCase())
                        try {
                            convert(raw)
                        } catch (e: Exception) {
                            val key = name.toKebabCase()
                            // Failures from convert are reported as BadValue, using the origin of
                            // the key's value and keeping the original exception as the cause. If
                            // that exception has no message, one is built from the key and the
                            // exception's class name.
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
            ): WindowsConfig.Manifests.EXEConfig = value
        }
}
