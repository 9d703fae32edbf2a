package hydraulic.conveyor.app

import com.github.ajalt.mordant.table.Table
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.progress.ConsoleProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString
import picocli.CommandLine

/** Prompts the user for a passphrase. */
fun askPassphrase(msg: String): String? {
    val console = System.console()
    UserError.verifyNotNull(console, "To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
    val cs = console.readPassword(msg) // Automatically disables echo of what the user types.
    val s = cs?.concatToString()?.takeIf { it.isNotBlank() }
    return s
}

@CommandLine.Command(
    name = "conveyor", mixinStandardHelpOptions = true, versionProvider = Conveyor.VersionProvider::class,
    description = ["Packages desktop apps for Windows, macOS and Linux, with a download site and online updates."],
    subcommands = [GenerateCommand::class, KeysCommand::class]
)
class Conveyor : Runnable {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--passphrase"], paramLabel = "PASSPHRASE", scope = CommandLine.ScopeType.INHERIT, description = ["The passphrase of the root key, PKCS#12 files and HSMs. If not given, you're asked for it when needed."])
    var passphraseFromCLI: String? = null

    @CommandLine.Option(names = ["-f", "--config"], paramLabel = "FILE", description = ["The project's config file (default: \${DEFAULT-VALUE})."])
    var configFile: Path = Path.of("conveyor.conf")

    val progressTracker: Progress.Consumer = ConsoleProgress

    /** The per-user defaults, merged under every project config: `$XDG_CONFIG_HOME/hydraulic/conveyor/defaults.conf`, by default under `~/.config`. */
    val defaultsPath: Path
        get() {
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                ?: ((System.getenv("HOME")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")) + "/.config")
            return Path.of(configHome, "hydraulic", "conveyor", "defaults.conf")
        }

    /** The project config: the `-f` file over the user's [defaultsPath] over the built-in defaults. */
    val config: AppConfig by lazy {
        val loader = VersionedConfigFileLoader(getConfigViewConverters(passphraseFromCLI)).also(AppConfig::customizeConfigLoader)
        val builtIn = ConfigFactory.parseResources(Conveyor::class.java, "/hydraulic/conveyor/config/defaults.conf", VersionedConfigFileLoader.parseOptions)
        val userDefaults = if (defaultsPath.exists()) loader.parse(defaultsPath) else ConfigFactory.empty()
        loader.load(configFile, userDefaults.withFallback(builtIn))
    }

    /** Asks for the root key's passphrase if it's encrypted and none was given. */
    fun maybeAskForPassphrase(config: AppConfig) {
        if (config.passphrase != null) return
        try {
            config.signingKey
        } catch (e: CryptographicFiles.PasswordRequiredException) {
            config.passphrase = askPassphrase("Enter the passphrase for your root key: ")
        }
    }

    @CommandLine.Command(name = "jdks", description = ["Lists the JDKs you can import with include required(\"/stdlib/jdk/<version>/<distro>.conf\")."])
    fun jdks() = jdkTable()

    @OptIn(ExperimentalTerminalApi::class)
    private fun jdkTable() {
        val jdkStdLib = "stdlib/jdk"
        val versionsToDistros = listResources(jdkStdLib)
            .mapNotNull(ConveyorJdkTableVersionsToDistrosClosure2(jdkStdLib))
            .filterNot { ConveyorJdkTableVersionsToDistrosClosure(it.second) }
            .groupBy({ it.first }, { it.second })
        val versions = versionsToDistros.keys.sortedWith(ConveyorJdkTableInlinedSortedByClosure<String>())
        val distros = versionsToDistros.values.flatten().distinct().sorted()
        val cells = versions.map { v -> distros.map { d -> if (d in versionsToDistros.getValue(v)) "✓" else "" } }
        Terminal().println(fancyTable(distros, versions, cells))
    }

    private fun fancyTable(columnTitles: List<String>, rowTitles: List<String>, rowData: List<List<String>>): Table =
        table(ConveyorFancyTableClosure(columnTitles, rowTitles, rowData))

    /** The files under a resource directory, as resource paths. */
    private fun listResources(dir: String): List<String> {
        val uri = Conveyor::class.java.getResource("/$dir")!!.toURI()
        fun list(root: Path) = Files.walk(root).use { s -> s.filter(Files::isRegularFile).map { "$dir/" + root.relativize(it).invariantSeparatorsPathString }.toList() }
        return if (uri.scheme == "jar") FileSystems.newFileSystem(uri, emptyMap<String, Any>()).use { list(it.getPath("/$dir")) } else list(Path.of(uri))
    }

    override fun run() = throw CommandLine.ParameterException(spec.commandLine(), "Missing command: say what to do.")

    class VersionProvider : CommandLine.IVersionProvider {
        override fun getVersion() = arrayOf("${ConveyorApplication.metadata.displayName} ${ConveyorApplication.metadata.version}")
    }

    companion object {
        val plausibleMachines: Set<Machine> = listOf("windows", "mac", "linux").flatMap { Machine.parseAll(it, true) }.toSet()

        val supportedMachines: Set<Machine> = setOf(
            Machine.WINDOWS_AMD64, Machine.MACOS_AMD64, Machine.MACOS_AARCH64, Machine.LINUX_AMD64,
            LinuxMachine(CPUArchitectures.AARCH64, CLibraries.GLIBC)
        )

        val keysToRedact = setOf("app.signing-key", "app.mac.notarization.app-specific-password")

        /** For each compatibility level, the function that views a config as [AppConfig]. */
        fun getConfigViewConverters(passphraseFromCLI: String?): Map<Int, (Config, ConfigOrigin) -> AppConfig> =
            (1..AppConfig.HIGHEST_SCHEMA_VERSION).associateWith { ConveyorCompanionGetConfigViewConvertersClosure1x1(passphraseFromCLI, it) }
    }
}
