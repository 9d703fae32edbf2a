package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Resolves a required delegated String property in the same way as
 * WindowsConfigSpecialInlinedReqClosure4, with a name-derived key, one read and Missing on
 * absence. The value is wrapped in ReqStringValueDelegate2.
 */
class WindowsConfigSpecialInlinedReqClosure5<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        // A null from read is reported as ConfigException.Missing for the derived key when the
        // delegate is provided, not on later access.
        val value = config.read<String>(key, object : TypeHolder<String, Type>() {}.type)
            ?: throw ConfigException.Missing(config.origin(), key)

        return ReqStringValueDelegate2<Any?, String>(value)
    }
}
