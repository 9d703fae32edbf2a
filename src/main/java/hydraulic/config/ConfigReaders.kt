/*
 * Reads typed values from Typesafe Config by inspecting a reflective Type. read dispatches on the
 * raw class to the matching Config getter, follows type arguments for lists, sets and maps, and
 * builds any other class through a one-argument Config constructor. Missing and null keys give
 * null. Exceptions other than ConfigException raised while converting are rewrapped as BadValue
 * with the value's origin.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigUtil
import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypedType
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/** Reads config values as Java types: strings, numbers, booleans, lists, sets, maps, enums, URIs and views with a (Config) constructor. */
object ConfigReaders {
    fun <T> read(config: Config, path: String, type: Type): T? {
        // hasPathOrNull is also true for keys set to null, hence the second check.
        if (!config.hasPathOrNull(path) || config.getIsNull(path)) return null
        @Suppress("UNCHECKED_CAST")
        return try {
            convert(config, path, type) as T
        } catch (e: ConfigException) {
            throw e
        } catch (e: Exception) {
            throw ConfigException.BadValue(config.getValue(path).origin(), path, e.message ?: "$path failed validation (${e.javaClass.simpleName})", e)
        }
    }

    fun <T> read(config: Config, path: String, type: TypedType<T>): T? = read(config, path, type.javaType)

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> read(config: Config, path: String): T? = read(config, path, typeOf<T>().javaType)

    /** Resolves a path-valued key against the directory of the file that defined it. */
    fun getFilePath(config: Config, path: String): Path {
        val origin = config.getValue(path).origin()
        // A value not read from a file resolves against the working directory; "icons/app.png" set
        // in /p/app.conf becomes /p/icons/app.png.
        val dir = origin.filename()?.let { Path.of(it).toAbsolutePath().parent } ?: Path.of("")
        return dir.resolve(config.getString(path))
    }

    /** An item "<prefix>x" removes x from the list; the prefixed items themselves are dropped. */
    fun applyItemRemovalsPrefixedWith(items: Collection<String>, prefix: String): List<String> {
        // With prefix "-", ["a", "b", "-a"] gives ["b"], and every copy of a removed item is
        // dropped.
        val removals = items.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
        return items.filter { !it.startsWith(prefix) && it !in removals }
    }

    /**
     * Wildcards reduce to their first upper bound, so `out String` reads as String; other Type
     * kinds are rejected.
     */
    private fun rawClass(type: Type): Class<*> = when (type) {
        is TypedType<*> -> rawClass(type.javaType)
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> throw IllegalArgumentException("Unsupported config type $type")
    }

    private fun elementType(type: Type): Class<*> = when (type) {
        is TypedType<*> -> elementType(type.javaType)
        is WildcardType -> elementType(type.upperBounds[0])
        else -> rawClass((type as ParameterizedType).actualTypeArguments[0])
    }

    private fun convert(config: Config, path: String, type: Type): Any? {
        val cls = rawClass(type)
        return when {
            cls == String::class.java -> config.getString(path)
            // Both primitive and boxed forms match, since the Java type of Int differs with
            // nullability.
            cls == Int::class.javaPrimitiveType || cls == Int::class.javaObjectType -> config.getInt(path)
            cls == Boolean::class.javaPrimitiveType || cls == Boolean::class.javaObjectType -> config.getBoolean(path)
            cls == Number::class.java -> config.getNumber(path)
            cls == Config::class.java -> config.getConfig(path)
            cls == ConfigObject::class.java -> config.getObject(path)
            cls == ConfigValue::class.java -> config.getValue(path)
            cls == URI::class.java -> URI(config.getString(path))
            // Names match ignoring case, so "debug" finds DEBUG; the error lists the names in
            // lower case.
            cls.isEnum -> config.getString(path).let { s ->
                cls.enumConstants.firstOrNull { (it as Enum<*>).name.equals(s, ignoreCase = true) }
                    ?: throw ConfigException.BadValue(config.getValue(path).origin(), path,
                        "'$s' should be one of: " + cls.enumConstants.joinToString { (it as Enum<*>).name.lowercase() })
            }
            cls == List::class.java || cls == Collection::class.java -> readList(config, path, elementType(type))
            // The set keeps file order and drops repeats after their first appearance.
            cls == Set::class.java -> LinkedHashSet(readList(config, path, elementType(type)))
            // Nested keys flatten to dotted, unquoted paths, so {a {b = 1}} gives "a.b" to "1",
            // and every value is turned into its string.
            cls == Map::class.java -> config.getConfig(path).entrySet()
                .associate { (k, v) -> ConfigUtil.splitPath(k).joinToString(".") to v.unwrapped().toString() }
            else -> try {
                // Unwrapping the constructor's exception lets read report its message, such as a
                // validation failure.
                cls.getConstructor(Config::class.java).newInstance(config.getConfig(path))
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        }
    }

    /**
     * Only String, Config and ConfigValue elements are supported, so a List<Int> throws.
     */
    private fun readList(config: Config, path: String, element: Class<*>): List<Any> = when (element) {
        String::class.java -> config.getStringList(path)
        Config::class.java -> config.getConfigList(path)
        ConfigValue::class.java -> config.getList(path).toList()
        else -> throw IllegalArgumentException("Unsupported list element type $element")
    }
}

fun <T> Config.read(path: String, type: Type): T? = ConfigReaders.read(this, path, type)

fun <T> Config.read(path: String, type: TypedType<T>): T? = ConfigReaders.read(this, path, type)

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.read(path: String): T? = ConfigReaders.read(this, path, typeOf<T>().javaType)

fun getFilePath(config: Config, path: String): Path = ConfigReaders.getFilePath(config, path)
