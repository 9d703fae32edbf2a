/*
 * Looks up a required ConfigObject when the delegate is provided and stores it in RequiredValue7;
 * each later access returns that stored object, and the Config is not consulted again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredDelegate7<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<Any?, ConfigObject>> {
    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<Any?, ConfigObject> {
        val key = property.name.trimStart('_').toKebabCase()
        val type = object : TypeHolder<ConfigObject, Any>() {}.type
        // A null from read raises ConfigException.Missing with the config origin and the key.
        val v = config.read<ConfigObject?>(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        return RequiredValue7(v)
    }
}
