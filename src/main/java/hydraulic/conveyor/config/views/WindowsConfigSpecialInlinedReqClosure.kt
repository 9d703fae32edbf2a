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
 * Resolves a required delegated WindowsConfig.Manifests property: the config key comes from the
 * property name, the value is read once when the delegate is provided, and a missing value fails
 * at that point instead of on first access. The non-null result is wrapped in
 * ReqManifestsValueDelegate.
 */
class WindowsConfigSpecialInlinedReqClosure<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Manifests>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig.Manifests> {
        // Leading underscores are dropped first, so _manifests and manifests resolve to one key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        // A null from read is treated as absent and raised as ConfigException.Missing with the
        // config's origin.
        val value = config.read<WindowsConfig.Manifests>(key, object : TypeHolder<WindowsConfig.Manifests, Type>() {}.type)
            ?: throw ConfigException.Missing(config.origin(), key)

        return ReqManifestsValueDelegate<Any?, WindowsConfig.Manifests>(value)
    }
}
