/*
 * Supplies a Set<String> property delegate: the value at the kebab-cased property name is read
 * once on delegate creation, and the getter returns that same set every time.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MSIXConfigSpecialInlinedReqClosure5(private val config: Config)
    : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Set<String>>>
{
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Set<String>> {
        val key = property.name.trimStart('_').toKebabCase()

        // The anonymous TypeHolder subclass keeps Set<String> in its class signature; a null
        // result throws Missing.
        return config.read<Set<String>?>(key, object : TypeHolder<Set<String>, Any>() {}.type)?.let {
            ReadOnlyProperty { _, _ ->
                it
            }
        } ?: throw ConfigException.Missing(config.origin(), key)
    }
}
