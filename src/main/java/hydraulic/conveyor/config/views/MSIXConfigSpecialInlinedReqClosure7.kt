/*
 * Supplies a required String property delegate that resolves its value once from config at
 * delegate creation; later reads return that captured string without consulting config again.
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

class MSIXConfigSpecialInlinedReqClosure7(private val config: Config)
    : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>>
{
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Leading underscores are stripped, so _title and title both read the same key.
        val key = property.name.trimStart('_').toKebabCase()

        return config.read<String?>(key, object : TypeHolder<String, Any>() {}.type)?.let {
            ReadOnlyProperty { _, _ ->
                it
            }
        } ?: throw ConfigException.Missing(config.origin(), key)
    }
}
