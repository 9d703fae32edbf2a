package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.utils.error.UserError
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

/**
 * A typed view of the [callingNamespace] section of a config file. [outerConfig] and [resolved] are the whole
 * enhanced and resolved config, [config] is the section that subclasses read their properties from.
 */
abstract class BaseConfigView(
    initialConfig: Config,
    callingNamespace: String,
    val initialOrigin: ConfigOrigin,
    enhancer: (Config) -> Config
) {
    val outerConfig: Config = rethrowErrors(initialOrigin.filename()) { enhancer(initialConfig).resolve() }
    val resolved: Config get() = outerConfig
    val config: Config = outerConfig.getConfig(callingNamespace)

    protected inline fun <reified T> req(c: Config): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> = c.req()

    protected inline fun <reified T> opt(c: Config): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> = c.opt()

    protected inline fun <reified S, R> reqAndConvert(c: Config, noinline convert: (S) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> =
        c.reqAndConvert(convert)

    companion object {
        /**
         * Runs [block], turning config errors into a [UserError] that names the file. Checked exceptions other than
         * [UserError] that a converter threw (such as a missing passphrase) are passed on unwrapped, so that callers can react to them.
         */
        fun <T> rethrowErrors(nameForErrors: String?, block: () -> T): T = try {
            block()
        } catch (e: ConfigException) {
            val cause = e.cause
            if (cause != null && cause !is RuntimeException && cause !is UserError) throw cause
            throw UserError("Problem in ${nameForErrors ?: "the config"}: ${e.message}", e)
        }
    }
}
