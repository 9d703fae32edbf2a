/*
 * Fixes generic types for config reads and wraps values as read-only properties. The TypeHolder
 * subclasses pin a type argument so it can be recovered at runtime, as LinuxConfigOptLazy does
 * when it passes LinuxConfigType's type to ConfigReaders.read. The small classes further down keep
 * a plain String class instead. The ReadOnlyProperty classes either return a value fixed at
 * construction or, in the lazy case, read the config at every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import java.net.URI
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Type tokens and value holders that the delegate classes in this package refer to.

class RequiredStringType : TypeHolder<String, Any>()
class WindowsConfigType : TypeHolder<WindowsConfig, Any>()
class MacConfigType : TypeHolder<MacConfig, Any>()
class LinuxConfigType : TypeHolder<LinuxConfig, Any>()
class SiteConfigSpecialInlinedReqClosure4x1 : TypeHolder<List<String>, Any>()
class RequiredBooleanTypeHolder : TypeHolder<Boolean, Any>()
class ReqType : TypeHolder<URI, Any>()
class OptDefaultPrereadType : TypeHolder<String, Any>()
class OptDefaultLazyType : TypeHolder<String, Any>()
class OptionalPrereadTypeHolderA : TypeHolder<String, Any>()
class OptionalPrereadTypeHolderB : TypeHolder<String, Any>()
class OptStringPrereadType : TypeHolder<String, Any>()
class OptStringConfigType : TypeHolder<String, Any>()
class OptOrListPrereadType : TypeHolder<List<String>, Any>()
class OptOrListConfigType : TypeHolder<List<String>, Any>()
class OptBooleanPrereadType : TypeHolder<Boolean, Any>()
class OptBooleanConfigType : TypeHolder<Boolean, Any>()
class OptDefaultTypeHolder : TypeHolder<String, Any>()
class OptDefaultPathTypeHolder : TypeHolder<String, Any>()
class LinuxConfigSpecialInlinedReqClosure1x1 : TypeHolder<String, Any>()
class LinuxConfigSpecialInlinedReqClosure2x1 : TypeHolder<String, Any>()
class LinuxConfigSpecialInlinedReqClosure4x1 : TypeHolder<String, Any>()
class LinuxConfigSpecialInlinedReqClosure3x1 : TypeHolder<AppConfig.CompressionLevel, Any>()

/**
 * These store a raw Class rather than a type token, which is enough for String because it has no
 * type arguments.
 */
class OptionalLazyTypeHolderA { val type: java.lang.reflect.Type = String::class.java }
class OptionalLazyTypeHolderB { val type: java.lang.reflect.Type = String::class.java }
class OptionalLazyTypeHolderC { val type: java.lang.reflect.Type = String::class.java }
class LinuxConfigSpecialInlinedOptDefaultClosure1x1 { val type: java.lang.reflect.Type = String::class.java }
class LinuxConfigSpecialInlinedOptDefaultClosure1x3x1 { val type: java.lang.reflect.Type = String::class.java }

/**
 * Returns the value it was built with and ignores thisRef and the property.
 */
class SiteConfigSpecialInlinedReqClosure4x2<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}

/**
 * The cast is unchecked because V is erased, so a value of the wrong type is not caught here but
 * where the caller uses it.
 */
class ReqAndConvertElectronValue<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V = converted as V
}

class LinuxConfigOptPreread<in T, out V>(private val value: LinuxConfig?) : ReadOnlyProperty<T, LinuxConfig?> {
    override fun getValue(thisRef: T, property: KProperty<*>): LinuxConfig? = value
}

/**
 * Holds only the config and path, so each access reads the path again and builds a new LinuxConfig
 * view, with a new type token every time.
 */
class LinuxConfigOptLazy<in T, out V>(private val config: Config, private val path: String) : ReadOnlyProperty<T, LinuxConfig?> {
    override fun getValue(thisRef: T, property: KProperty<*>): LinuxConfig? = ConfigReaders.read(config, path, LinuxConfigType().type)
}
