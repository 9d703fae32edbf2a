/*
 * Plugs into Typesafe Config's include mechanism. exec: includes run a shell command and parse its
 * standard output as HOCON, /stdlib/ includes load bundled resources, and anything else goes to
 * the fallback the library supplies through withFallback.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigSyntax
import hydraulic.utils.error.UserError

/**
 * Handles `include "exec:<command>"`, which runs the command and parses its output as HOCON, unless the mode
 * ignores such includes. `include "/stdlib/..."` reads the snippets bundled with the program. Anything else is
 * left to the default includer.
 */
class ExecIncluder(private val mode: Mode, private val fallback: ConfigIncluder? = null) : ConfigIncluder {
    enum class Mode { IGNORE, RUN }

    /**
     * Only the first fallback is kept; later calls return this includer unchanged.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder =
        if (this.fallback == null) ExecIncluder(mode, fallback) else this

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        val options = context.parseOptions().setOriginDescription(null)
        return when {
            // In IGNORE mode the include contributes an empty object and nothing runs.
            what.startsWith("exec:") -> if (mode == Mode.IGNORE) ConfigFactory.empty().root() else run(what.removePrefix("exec:"), options)
            what.startsWith("/stdlib/") -> ConfigFactory.parseResourcesAnySyntax(ExecIncluder::class.java, what, options).root()
            else -> fallback!!.include(context, what)
        }
    }

    private fun run(command: String, options: ConfigParseOptions): ConfigObject {
        // The whole command goes to one shell, so pipes and quoting work, and the command's stderr
        // passes through to ours.
        val shell = if (System.getProperty("os.name").startsWith("Windows")) listOf("cmd", "/c") else listOf("sh", "-c")
        val process = ProcessBuilder(shell + command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // stdout is read to the end before waitFor, so a long output cannot fill the pipe and
        // stall the child.
        val output = process.inputStream.bufferedReader().readText()
        UserError.verify(process.waitFor() == 0, "The command '$command' included from your config failed.")
        return ConfigFactory.parseString(output, options.setSyntax(ConfigSyntax.CONF).setOriginDescription("exec:$command")).root()
    }
}
