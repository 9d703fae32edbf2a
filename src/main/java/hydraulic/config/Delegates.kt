/*
 * Turns config keys into Kotlin delegated properties. Each extension function captures the Java
 * type of the stored value with typeOf and returns a ConfigProperty. Kotlin calls provideDelegate
 * once, when the property is initialized. That call fixes the key from the property name and, when
 * preread, loads the value right then, so a bad or missing key fails while the owner is being
 * built. Later reads go through getValue, which returns the cached value or loads it again.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.req(): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> =
    ConfigProperty<T, T>(this, typeOf<T>().javaType, required = true, preread = true, null, null)

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.opt(preread: Boolean = true): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> =
    ConfigProperty<T, T?>(this, typeOf<T>().javaType, required = false, preread, null, null)

inline fun <reified T> Config.optOr(default: T): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> = optOr(true, default)

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.optOr(preread: Boolean, default: T): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> =
    ConfigProperty<T, T>(this, typeOf<T>().javaType, required = false, preread, default, null)

/**
 * The type captured is that of S, the form stored in the config, so the raw value is read and
 * checked as S before convert maps it to R.
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified S, R> Config.reqAndConvert(noinline convert: (S) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> =
    ConfigProperty(this, typeOf<S>().javaType, required = true, preread = true, null, convert)

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified S, R> Config.optAndConvert(noinline convert: (S) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> =
    ConfigProperty(this, typeOf<S>().javaType, required = false, preread = true, null, convert)

/** The config key for a property: its name without leading underscores, in kebab case. */
fun configKeyOf(property: KProperty<*>): String = property.name.trimStart('_').toKebabCase()

/**
 * Reads the key named after the property, optionally converting it. A missing key is an error when [required],
 * otherwise it yields [default]. When not [preread] the key is read again on every access.
 */
class ConfigProperty<S, V>(
    private val config: Config,
    private val type: Type,
    private val required: Boolean,
    private val preread: Boolean,
    private val default: V?,
    private val convert: ((S) -> V)?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>>, ReadOnlyProperty<Any?, V> {
    // Only provideDelegate sets this; load must not run before it, or the lateinit access throws.
    private lateinit var key: String
    private var value: V? = null

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, V> {
        key = configKeyOf(property)
        if (preread) value = load()
        return this
    }

    // For a missing optional key with no default, the cached value is null, and the unchecked cast
    // hands that null back.
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = if (preread) value as V else load()

    @Suppress("UNCHECKED_CAST")
    private fun load(): V {
        val raw = ConfigReaders.read<S>(config, key, type)
            ?: if (required) throw ConfigException.Missing(config.origin(), key) else return default as V
        if (convert == null) return raw as V
        return try {
            convert.invoke(raw)
        } catch (e: ConfigException) {
            throw e
        } catch (e: Exception) {
            throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        }
    }
}
