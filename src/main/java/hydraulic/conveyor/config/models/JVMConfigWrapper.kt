/*
 * Wraps a JVM app config so each launcher's JVM options gain the shared options, extra options and
 * system properties of the whole app. A missing GUI main class is found by scanning the JARs in
 * the staging directory. The GUI and CLI launchers call back into getFullJVMOptions, and the
 * top-level getOptions, systemProperties and toString hand off to unreachable(). So options must
 * be read per launcher, and printing goes through asString.
 */
package hydraulic.conveyor.config.models

import dev.hydraulic.types.machines.Machine

import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.tasks.jvm.readJar
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path

import kotlin.io.path.listDirectoryEntries

import org.tinylog.kotlin.Logger

class JVMConfigWrapper(
    val staging: Path,
    forJavaVersion: Runtime.Version,
    private val additionalJVMOptions: List<String>,
    internal val delegate: IJVMConfig,
) : IJVMConfig {
        override val constantAppArguments: List<String> by delegate::constantAppArguments

        override val extractNativeLibraries: Boolean by delegate::extractNativeLibraries

        override val fileEncoding: String? by delegate::fileEncoding

        override val gui: IJVMConfig.Launcher = object : IJVMConfig.Launcher by delegate.gui {
            override val mainClass: String? by lazy {
                // An explicit main class wins; otherwise any non-empty CLI list yields null
                // without scanning. Only when no CLI launchers exist are the staging JARs
                // searched, once, on first access.
                delegate.gui.mainClass ?: if (!delegate.cli.isNullOrEmpty()) null else {
                    scanForMainClass(staging, forJavaVersion)
                }
            }

            // The merged shared options come first, then this launcher's own options; the set
            // union drops duplicates.
            override fun getOptions(forMachine: Machine): Set<String> = getFullJVMOptions(forMachine) + delegate.gui.getOptions(forMachine)
        }

        override val jlinkFlags: List<String>
            get() = delegate.jlinkFlags

        override val mac: IJVMConfig.Mac
            get() = delegate.mac

        override val modules: Set<String>
            get() = delegate.modules

        override val stripDebugInfo: Boolean by delegate::stripDebugInfo

        /**
         * Each read builds fresh wrapper objects, so identity differs between calls; a null CLI
         * list becomes empty.
         */
        override val cli: List<IJVMConfig.Launcher>
            get() = (delegate.cli ?: emptyList()).map { launcher ->
                object : IJVMConfig.Launcher by launcher {
                    override fun getOptions(forMachine: Machine): Set<String> = getFullJVMOptions(forMachine) + launcher.getOptions(forMachine)
                }
            }

        /**
         * Each group is sorted on its own, then the groups are joined in order: delegate options,
         * extra options, then properties. For example, systemProperties {b=2, a=1} adds "-Da=1"
         * then "-Db=2".
         */
        internal fun getFullJVMOptions(forMachine: Machine) =
                (delegate.getOptions(forMachine).toSortedSet() + additionalJVMOptions.toSortedSet() + delegate.systemProperties.map { it.key + "=" + it.value }.map { "-D$it" }.toSortedSet())

        override fun getOptions(forMachine: Machine): Set<String> = unreachable()

        override val systemProperties: Map<String, String>
            get() = unreachable()

        internal fun scanForMainClass(
                staging: Path,
                forJavaVersion: Runtime.Version
        ): String {
            val mainClasses: List<Pair<Path, String>> = findMainClasses(staging, forJavaVersion)

            // Zero or several candidates raise a UserError; only exactly one result is returned.
            if (mainClasses.isEmpty()) {
                throw UserError("No main class specified for a JVM app and none was found in the JAR manifests. Try setting app.jvm.gui.main-class in your config.")
            } else if (mainClasses.size > 1) {
                // Lists each candidate as "jar file name: class" so the user can pick one in
                // config.
                val options = mainClasses.map { "${it.first.fileName}: ${it.second}" }.bulletedList()
                throw UserError(
                    "No main class specified and they exist in more than one JAR, unclear what to pick:\n$options"
                )
            } else {
                val mainClass = mainClasses.single()
                Logger.debug { "Scanned for main class and found ${mainClass.second} in JAR ${mainClass.first}" }
                return mainClass.second
            }
        }

        private fun findMainClasses(
                staging: Path,
                forJavaVersion: Runtime.Version
        ): List<Pair<Path, String>> =
                staging.listDirectoryEntries().filter { it.toString().lowercase().endsWith(".jar") }.mapNotNull { jarFile ->
                    jarFile.readJar(forJavaVersion) { it.manifest?.mainAttributes?.getValue("Main-Class") }?.let { jarFile to it }
                }

        override fun toString(): String {
            return unreachable()
        }

        override val unwantedJDKFiles: List<String>
            get() = ConfigReaders.applyItemRemovalsPrefixedWith(delegate.unwantedJDKFiles, "-")

        fun asString(forMachine: Machine): String {
            return """
              |JVM app with:
              |• Constant app arguments: $constantAppArguments
              |• JLink flags: $jlinkFlags
              |• File encoding: $fileEncoding
              |• Modules: ${modules.joinToString()}
              |• Unwanted files: ${unwantedJDKFiles.joinToString()}
              |
              |## GUI Launcher: ${gui.exeName ?: "<default executable name>"}
              |
              |%s
              |
              |%s
              """.trimMargin().format(
                gui.asString(forMachine),
                cli.joinToString("\n\n") { "## CLI Launcher: ${it.exeName}\n\n${it.asString(forMachine)}" }
            )
        }

        companion object {
            fun IJVMConfig.Launcher.asString(forMachine: Machine): String {
                return """
            • JVM options: 
            %s
            • Classpath: $classPath
            • Main class: $mainClass
            • Console mode: ${console ?: "not set"}
        """.trimIndent().format(
                        getOptions(forMachine).bulletedList().prependIndent("    ")
                )
            }
        }
    }
