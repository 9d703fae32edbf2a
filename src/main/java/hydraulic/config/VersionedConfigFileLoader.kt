package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigResolveOptions
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.exists

/** Thrown when a config file sets a key that only exists at a higher compatibility level than the file declares. */
class UsingKeyFromFutureSchemaException(key: String, level: Int) :
    UserError("The key $key needs a newer config schema. Set conveyor.compatibility-level = $level or higher to use it.")

/**
 * Loads a config file whose schema version is given by the [schemaVersionKey] in it, over fallback configs, and
 * views it through the converter for that version. A file without the key is read at the lowest version.
 */
class VersionedConfigFileLoader<T>(private val converters: Map<Int, (Config, ConfigOrigin) -> T>) {
    val keysToRedact: MutableCollection<String> = mutableSetOf()
    val unimportantKeys: MutableCollection<String> = mutableSetOf()
    var schemaVersionKey: String = "compatibility-level"

    /** Given the file's own config and its level, returns the keys introduced at each level (brace patterns allowed). */
    var checkForNewKeysCallback: ((Config, Int) -> Map<Int, Set<String>>)? = null

    /** Parses a file, running exec includes and reading `/stdlib/` includes from the bundled resources. */
    fun parse(file: Path): Config = ConfigFactory.parseFile(file.toFile(), parseOptions)

    fun load(file: Path, fallbacks: Config): T = BaseConfigView.rethrowErrors(file.fileName.toString()) {
        if (!file.exists()) throw UserError("There is no config file at ${file.toAbsolutePath()}")
        val own = parse(file)
        val level = if (own.hasPath(schemaVersionKey)) own.getInt(schemaVersionKey) else converters.keys.min()
        val converter = converters[level]
            ?: throw UserError("$schemaVersionKey is $level but must be between ${converters.keys.min()} and ${converters.keys.max()}.")
        checkForNewKeys(own.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true)), level)
        converter(own.withFallback(fallbacks), ConfigOriginFactory.newFile(file.toAbsolutePath().toString()))
    }

    private fun checkForNewKeys(own: Config, level: Int) {
        val newKeys = checkForNewKeysCallback?.invoke(own, level) ?: return
        for ((keyLevel, patterns) in newKeys.filterKeys { it > level }.toSortedMap()) {
            val key = patterns.flatMap { braceExpand(it) }.firstOrNull { isSet(own, it) } ?: continue
            throw UsingKeyFromFutureSchemaException(key, keyLevel)
        }
    }

    private fun isSet(config: Config, path: String) = try {
        config.hasPathOrNull(path)
    } catch (e: ConfigException.NotResolved) {
        true
    }

    companion object {
        val parseOptions: ConfigParseOptions = ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.RUN))
    }
}
