package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import hydraulic.progress.ConsoleProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path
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
    subcommands = [GenerateCommand::class]
)
class Conveyor : Runnable {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--passphrase"], paramLabel = "PASSPHRASE", scope = CommandLine.ScopeType.INHERIT, description = ["The passphrase of the root key, PKCS#12 files and HSMs. If not given, you're asked for it when needed."])
    var passphraseFromCLI: String? = null

    @CommandLine.Option(names = ["-f", "--config"], scope = CommandLine.ScopeType.INHERIT, paramLabel = "FILE", description = ["The project's config file (default: \${DEFAULT-VALUE})."])
    var configFile: Path = Path.of("conveyor.conf")

    val progressTracker: Progress.Consumer = ConsoleProgress

    /** The per-user defaults, merged under every project config: `$XDG_CONFIG_HOME/hydraulic/conveyor/defaults.conf`, by default under `~/.config`. */
    val defaultsPath: Path
        get() {
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                ?: ((System.getenv("HOME")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")) + "/.config")
            return Path.of(configHome, "hydraulic", "conveyor", "defaults.conf")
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
    }
}
