/*
 * Wraps a resolved Conveyor config under the app namespace and exposes its app settings as typed,
 * delegated properties, some of them converted into per-platform view objects. Building an
 * instance also validates the config in the init block: JVM and Electron packaging must not be
 * combined, at most one JDK import may be present, and warning tags left under internal.conveyor
 * are printed. The machine list is narrowed to plausible and supported targets and then checked
 * against the per-OS sections. The companion holds a minimal sample config, the table of keys
 * added at each compatibility level, and a hook that sets up a VersionedConfigFileLoader.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.config.read
import hydraulic.conveyor.app.Conveyor
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger

/**
 * Provides access to and interpretation of Conveyor configuration files.
 */
class AppConfig(
    initialConfig: Config,
    initialConfigOrigin: ConfigOrigin,
    var passphrase: String?,
    val compatibilityLevel: Int
) : BaseConfigView(
    initialConfig,
    callingNamespace = "app",
    initialConfigOrigin,
    AppConfigEnhancer(initialConfigOrigin)
) {
    class NoSigningKeySupplied : UserError("No app.signing-key value was provided. Try running: conveyor keys generate")

    enum class CompressionLevel { NONE, LOW, MEDIUM, HIGH }

    /**
     * Loaded lazily, so a missing or bad signing key surfaces only when this property is first
     * read, not during construction; loader errors pass through rethrowErrors with the file name
     * of the initial origin.
     */
    val signingKey: RootEntropy by lazy {
        rethrowErrors(initialOrigin.filename(), signingKeyLoader(this))
    }

    val fsname: String by req(config)
    val longFsname: String by req(config)
    val longFsnameDir: String by req(config)
    val displayName: String by req(config)
    val vendor: String? by opt(config)
    val version: String by req(config)
    val revision: Int by req(config)
    val description: String? by opt(config)

    val rdnsName: String by req(config)

    val site: SiteConfig by req(config)
    val linux: LinuxConfig? by opt(config)
    val mac: MacConfig? by opt(config)
    val windows: WindowsConfig? by opt(config)
    /**
     * The server section is read as a raw Config only so that http can be looked up inside it
     * rather than directly under app.
     */
    private val server: Config by req(config)
    val http: HTTPServerConfig by req(server)

    val jvm: JVMConfig by reqAndConvert<Config, JVMConfig>(config) { JVMConfig(it, initialOrigin, this) }
    val electron: ElectronConfig by reqAndConvert<Config, ElectronConfig>(config) { ElectronConfig(it) }

    /**
     * Blank strings are dropped, each remaining string may expand to several machines via
     * parseAll, and the union is cut down to Conveyor.plausibleMachines; any plausible but
     * unsupported targets get a one-time warning and are then discarded.
     */
    val machines: Set<Machine> by reqAndConvert<List<String>, Set<Machine>>(config) { machines ->
        val parsedMachines = machines.filter { s -> !s.isBlank() }.flatMap { s ->
            Machine.parseAll(s, true)
        }.toSet().intersect(Conveyor.plausibleMachines)
        val unsupportedMachines = parsedMachines.minus(Conveyor.supportedMachines)
        if (unsupportedMachines.isNotEmpty()) {
            PrintUtils.warnOnce("Sorry, these machine targets aren't yet supported:\n" + unsupportedMachines.bulletedList())
        }
        val supportedMachines = parsedMachines.intersect(Conveyor.supportedMachines)

        // Each OS present among the supported machines needs its platform section, so setting mac,
        // windows or linux to null while that OS is targeted is rejected.
        if (supportedMachines.any { it.os == OperatingSystems.macOS } && mac == null)
            throw UserError("app.mac is nulled out, but app.machines includes macOS. This is a contradiction.")
        if (supportedMachines.any { it.os == OperatingSystems.Windows } && windows == null)
            throw UserError("app.windows is nulled out, but app.machines includes Windows. This is a contradiction.")
        if (supportedMachines.any { it.os == OperatingSystems.Linux } && linux == null)
            throw UserError("app.linux is nulled out, but app.machines includes Linux. This is a contradiction.")

        // This check runs after the OS checks, so a nulled-out section is reported before an empty
        // machine set is.
        if (supportedMachines.isEmpty()) throw NoSupportedMachinesException()

        // The sorted copy gives a stable order for the debug log and for callers that loop over
        // the machines.
        val result = supportedMachines.toSortedSet()
        Logger.debug { "Machines: $result" }
        result
    }

    /**
     * These checks run during construction, so an invalid config fails as soon as an AppConfig is
     * built; they read electron, jvm and machines, which are declared above so their initialisers
     * have already run.
     */
    init {
        checkNotCombiningJVMAndElectron()
        checkForMultipleJDKImports()
        printConfigDrivenWarnings()
    }

    fun inputsFor(machine: Machine): List<InputDefinition> {
        // On any given machine some config values that apply to other architectures will be absent. For collections,
        // we want the absence of the config entry to be the same as an empty collection.
        return config.inputsFor(machine, initialOrigin) ?: emptyList()
    }

    private fun checkForMultipleJDKImports() {
        // The !! throws if this internal key is absent; two or more entries mean several JDK
        // snippets were imported.
        val jdkImports = resolved.read<List<String>>("internal.conveyor.jdk-imports")!!
        if (jdkImports.size > 1)
            throw UserError(
                "More than one JDK snippet has been imported. If you've recently upgraded the Conveyor Gradle plugin to 1.1 or higher, " +
                        "the JDK is now being automatically imported from your Java toolchain specification and you can therefore remove the JDK import from your config.\n" +
                        jdkImports.bulletedList()
            )
    }

    private fun printConfigDrivenWarnings() {
        // An absent key means there are no warnings, and the method returns early.
        val warnings = resolved.read<List<String>>("internal.conveyor.warnings") ?: return
        for (w in warnings) {
            when {
                // The vendor name follows the colon and is printed with the tag prefix stripped.
                w.startsWith("unknown-jdk-vendor:") -> {
                    // Check if no JDK was imported anyway.
                    val noJdkImported = machines.flatMap { jvm.inputsFor(it) ?: emptySet() }.isEmpty()
                    // The warning is shown only when no machine has any JVM inputs; if some JDK
                    // input exists, the unknown vendor goes unreported.
                    if (noJdkImported)
                        PrintUtils.warnOnce("Unrecognized JVM vendor ${w.removePrefix("unknown-jdk-vendor:")}. No JDK has been imported, please do it manually.")
                }
                else -> {
                    // Unrecognised tags are logged rather than thrown, so they do not stop the
                    // config from loading.
                    Logger.error("Unknown warning tag: $w")
                }
            }
        }
    }

    private fun checkNotCombiningJVMAndElectron() {
        // Only apps with an Electron version set are checked, and then every machine must have
        // null or empty JVM inputs.
        if (electron.version != null) {
            for (machine in machines) {
                UserError.verify(jvm.inputsFor(machine).isNullOrEmpty(), "You cannot package an Electron and JVM app together.")
            }
        }
    }

    companion object {
        /**
         * Sample config text with one input, a site host and a signing key.
         */
        val MINIMAL_CONFIG = """
            app.inputs = [cool-product-1.2.zip]
            app.site.host = example.com
            app.signing-key = "0000000000000000000000000000000000000000000000000000000000000000/2022-01-14T17:49:47+01:00"
        """.trimIndent()

        // Maps each compatibility level to the config keys that were introduced at that level.
        internal val compatibilityLevelsToNewKeys: MutableMap<Int, Set<String>> = mutableMapOf(
            2 to prefixToJVMOptionsKey("app.jvm.{,gui.}") +
                    "app.jvm.unwanted-jdk-files" +
                    "app.jvm.extract-native-libraries",

            3 to setOf("app.windows.start-on-login"),
            4 to setOf("app.site.extra-header-html"),
        )

        /**
         * This is the largest level in the table, so with entries for 2, 3 and 4 it is 4; adding a
         * higher level to the map raises it.
         */
        val HIGHEST_SCHEMA_VERSION = compatibilityLevelsToNewKeys.keys.max()

        /**
         * Wired into the loader below as its checkForNewKeysCallback.
         */
        private val newKeyCheck: (Config, Int) -> Map<Int, Set<String>> = AppConfigNewKeyCheck

        /**
         * Concatenates the prefix with three brace patterns; with app.jvm.{,gui.} the first
         * becomes app.jvm.{,gui.}{windows,mac,linux}.options.
         */
        internal fun prefixToJVMOptionsKey(prefix: String) = setOf(
            prefix + "{windows,mac,linux}.options",
            prefix + "{windows,mac,linux}.{amd64,aarch64}.options",
            prefix + "linux.{amd64,aarch64}.{glibc,muslc}.options",
        )

        /**
         * Mutates the given loader in place; the redaction and unimportant-key collections are
         * appended to with addAll, so existing entries stay.
         */
        fun customizeConfigLoader(loader: VersionedConfigFileLoader<AppConfig>) {
            with(loader) {
                keysToRedact.addAll(Conveyor.keysToRedact)
                unimportantKeys.addAll(
                    arrayOf(
                        "app.inputs",
                        "app.mac.inputs",
                        "app.linux.inputs",
                        "app.windows.inputs",
                        "app.windows.aarch64.inputs",
                        "app.linux.amd64.inputs",
                        "app.linux.aarch64.inputs",

                        "app.linux.amd64.muslc.inputs",
                        "app.linux.aarch64.glibc.inputs",
                        "app.linux.aarch64.muslc.inputs"
                    )
                )
                // The file's compatibility level is read from this key.
                schemaVersionKey = "conveyor.compatibility-level"
                checkForNewKeysCallback = newKeyCheck
            }
        }
    }
}
