package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads an optional value keyed by the property name in kebab case, either once up front ([preread]) or on each access. */
class OptDefaultDelegateProvider(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    /**
     * Property _fooBar maps to key foo-bar.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        // Leading underscores are not part of the config key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        // With preread, read errors surface when the property is declared and the value never
        // changes; otherwise every get reads again.
        return if (preread)
            ConstantDelegate(config.read(key, OptDefaultTypeHolder().type))
        else
            ConfigValueDelegate<Any?, String?>(config, key)
    }
}
