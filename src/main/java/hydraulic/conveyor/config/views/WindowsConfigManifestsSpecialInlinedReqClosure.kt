/*
 * Gives a delegate for a required Boolean property. The key comes from the property name, and the
 * value is read through ConfigReaders using the type of an anonymous TypeHolder<Boolean, Type>
 * subclass. The read happens once, at delegation, and a null result raises
 * ConfigException.Missing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsConfigManifestsSpecialInlinedReqClosure(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Boolean> = object :
            ReadOnlyProperty<Any?, Boolean> {
            // The value is fixed at creation, so later changes to the key cannot show up through
            // this delegate.
            private val value: Boolean

            init {
                // The config key is the property name without leading underscores, in kebab case.
                val name = property.name.trimStart('_')
                // There is no conversion step here, so whatever ConfigReaders returns is stored
                // directly. The only failure handled is a null result.
                value =
                    ConfigReaders.read(
                            config,
                            name.toKebabCase(),
                            object : TypeHolder<Boolean, Type>() {}.type,
                        ) ?: throw ConfigException.Missing(config.origin(), name.toKebabCase())
            }

            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ): Boolean = value
        }
}
