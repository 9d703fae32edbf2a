/*
 * Exposes an app's JVM packaging settings as typed properties read through delegates over a
 * Typesafe Config, with the GUI launcher, the optional CLI launchers and the Mac settings built by
 * converters. Construction checks launcher names once, so a clash fails as soon as the object is
 * built. Options and inputs for each machine are looked up on demand.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.utils.error.UserError
import java.util.HashSet

class JVMConfig(val obj: Config, internal val initialOrigin: ConfigOrigin, appConfig: AppConfig) : IJVMConfig {
    companion object {
        const val DETECT_TOKEN = "detect"
    }

    inner class Mac(obj: Config) : IJVMConfig.Mac {
        override val plist: String by obj.reqAndConvert(MacPlistFunction)
    }

    class Launcher(private val obj: Config) : IJVMConfig.Launcher {
        override val mainClass by obj.opt<String>()
        override val exeName by obj.opt<String>()
        /**
         * Defaults to every jar when no class path is given.
         */
        override val classPath by obj.optOr(listOf("*.jar"))
        override val console by obj.opt<Boolean>()

        // Launcher options are the same for every machine.
        override fun getOptions(forMachine: Machine): Set<String> {
            // Missing options give an empty set rather than an error, unlike the machine-specific
            // getOptions below.
            return obj.read<Set<String>>("options") ?: emptySet()
        }
    }

    override val stripDebugInfo by obj.req<Boolean>()
    override val gui: IJVMConfig.Launcher by obj.reqAndConvert(GuiLauncherConverter(this))
    override val cli: List<IJVMConfig.Launcher>? by obj.optAndConvert(CliLaunchersFunction(this))

    /**
     * Runs after the gui and cli delegates above are set up, since Kotlin initializes in
     * declaration order; placed before them it would read unset delegates.
     */
    init {
        // Check for clashes
        cli?.let { cli ->
            val clashDetector = HashSet<String>()
            // Names are compared lowercased, so "Tool" and "tool" clash, and a GUI launcher
            // without exeName reserves the app's display name.
            clashDetector.add(gui.exeName?.lowercase() ?: appConfig.displayName.lowercase())
            for (launcher in cli) {
                val name = launcher.exeName?.lowercase()
                // CLI launchers without exeName are not checked.
                if (name != null) {
                    if (!clashDetector.add(name))
                        throw ConfigException.BadValue(
                            initialOrigin, "app.jvm",
                            "Two or more launchers have conflicting names: " + name
                        )
                }
            }
        }
    }

    fun inputsFor(machine: Machine): List<InputDefinition>? {
        return obj.inputsFor(machine, initialOrigin)
    }

    override val systemProperties by obj.req<Map<String, String>>()
    override val constantAppArguments by obj.req<List<String>>()

    // Reads the required "<machine>.options" set.
    override fun getOptions(forMachine: Machine): Set<String> {
        // The machine's string form picks the config key.
        val path = "$forMachine.options"
        return UserError.verifyNotNull(obj.read<Set<String>>(path), "Config path $path is missing.")
    }

    /**
     * Example: "com.acme.MainKt" gives "Main" before kebab-casing, and "com.acme.App$Inner" gives
     * "App".
     */
    internal fun classNameToExeName(mainClass: String): String =
        mainClass.substringAfterLast('.').substringBefore('$').removeSuffix("Kt").toKebabCase()

    override val jlinkFlags by obj.req<List<String>>()
    override val modules by obj.req<Set<String>>()
    override val fileEncoding by obj.opt<String>()
    override val unwantedJDKFiles by obj.req<List<String>>()
    override val extractNativeLibraries by obj.req<Boolean>()

    override val mac: Mac by obj.reqAndConvert { it: Config -> Mac(it) }
}
