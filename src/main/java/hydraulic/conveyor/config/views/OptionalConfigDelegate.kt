/*
 * Builds a read-only delegate for a nullable MacConfig.Notarization property, fetched from the
 * given Config under a key derived from the property name. The preread flag decides when the
 * lookup happens, and a null from read is passed through instead of raising an error.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalConfigDelegate<T, D>(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<T, ReadOnlyProperty<Any?, MacConfig.Notarization?>> {
    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<Any?, MacConfig.Notarization?> {
        // "_notarization" and "notarization" yield the same key, because leading underscores are
        // trimmed before toKebabCase runs.
        val key = property.name.trimStart('_').toKebabCase()
        // When prereading, the value is fetched once now; otherwise it is read from the config on every access.
        return if (preread) {
            val value = config.read<MacConfig.Notarization?>(key, object : TypeHolder<MacConfig.Notarization, Any>() {}.type)
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> config.read<MacConfig.Notarization?>(key, object : TypeHolder<MacConfig.Notarization, Any>() {}.type) }
        }
    }
}
