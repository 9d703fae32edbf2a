/*
 * Parses the command line into the conveyor command and its make, serve and jdks actions, plus the
 * generate and keys subcommands. The project config is built lazily once per run, from the -f file
 * layered over per-user defaults and built-in resource defaults. make and serve then settle the
 * root key passphrase, check the licence against a server, and run build tasks through a
 * ConveyorBuild over a shared disk cache. make hard-links a task's result into an output folder,
 * serve gives a site-building callback to a static HTTP server, and jdks prints a table built from
 * bundled resources.
 */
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
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.licensing.LicenseAuthorizationClient
import hydraulic.conveyor.app.licensing.evidenceFromConfig
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BasicBuild
import hydraulic.factory.builds.runTask
import hydraulic.kotlin.utils.traceElapsed
import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.IOException
import java.net.URI
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.function.Supplier
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/** Prompts the user for a passphrase. */
fun askPassphrase(msg: String): String? {
    val console = System.console()
    // System.console() is null when input or output is redirected, so this stops with a
    // user-facing error instead of a null dereference.
    UserError.verifyNotNull(console, "To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
    val cs = console.readPassword(msg) // Automatically disables echo of what the user types.
    // readPassword returns null at end of input; a null or blank entry both give null, which
    // callers treat as no passphrase.
    return cs?.concatToString()?.takeIf { it.isNotBlank() }
}

@CommandLine.Command(
    name = "conveyor", mixinStandardHelpOptions = true, versionProvider = Conveyor.VersionProvider::class,
    description = ["Packages desktop apps for Windows, macOS and Linux, with a download site and online updates."],
    subcommands = [GenerateCommand::class, KeysCommand::class]
)
class Conveyor : Runnable {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    /**
     * INHERIT makes the option valid after any subcommand as well as on the top-level command.
     */
    @CommandLine.Option(names = ["--passphrase"], paramLabel = "PASSPHRASE", scope = CommandLine.ScopeType.INHERIT, description = ["The passphrase of the root key, PKCS#12 files and HSMs. If not given, you're asked for it when needed."])
    var passphraseFromCLI: String? = null

    @CommandLine.Option(names = ["-f", "--config"], paramLabel = "FILE", description = ["The project's config file (default: \${DEFAULT-VALUE})."])
    var configFile: Path = Path.of("conveyor.conf")

    val progressTracker: Progress.Consumer = ConsoleProgress

    /** The per-user defaults, merged under every project config: `$XDG_CONFIG_HOME/hydraulic/conveyor/defaults.conf`, by default under `~/.config`. */
    val defaultsPath: Path
        get() {
            // Blank variables count as unset, and user.home is used only when HOME is missing or
            // blank; e.g. with XDG_CONFIG_HOME unset and HOME=/home/u the result is
            // /home/u/.config/hydraulic/conveyor/defaults.conf.
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                ?: ((System.getenv("HOME")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")) + "/.config")
            return Path.of(configHome, "hydraulic", "conveyor", "defaults.conf")
        }

    /** The project config: the `-f` file over the user's [defaultsPath] over the built-in defaults. */
    val config: AppConfig by lazy {
        // Every schema version's converter is given the CLI passphrase, so it reaches the config
        // whichever version the file declares.
        val loader = VersionedConfigFileLoader(getConfigViewConverters(passphraseFromCLI)).also(AppConfig::customizeConfigLoader)
        val builtIn = ConfigFactory.parseResources(Conveyor::class.java, "/hydraulic/conveyor/config/defaults.conf", VersionedConfigFileLoader.parseOptions)
        // A missing defaults file contributes nothing; a present one is parsed by the same loader
        // as the project file.
        val userDefaults = if (defaultsPath.exists()) loader.parse(defaultsPath) else ConfigFactory.empty()
        // withFallback ranks the user defaults above the built-in ones, and the combined config is
        // passed to load as the fallback for the project file.
        loader.load(configFile, userDefaults.withFallback(builtIn))
    }

    /** Asks for the root key's passphrase if it's encrypted and none was given. */
    fun maybeAskForPassphrase(config: AppConfig) {
        // Any passphrase already on the config skips both the probe and the prompt.
        if (config.passphrase != null) return
        try {
            // Reading signingKey is only a probe: PasswordRequiredException means the key is
            // encrypted, and the answer, possibly null, is stored on the config for later reads.
            config.signingKey
        } catch (e: CryptographicFiles.PasswordRequiredException) {
            config.passphrase = askPassphrase("Enter the passphrase for your root key: ")
        }
    }

    @CommandLine.Command(name = "make", description = ["Builds a task (e.g. site, linux-tarball, windows-zip, mac-app) and the tasks it needs, and places the result in the output directory."])
    fun make(
        @CommandLine.Parameters(paramLabel = "TASK", description = ["The task to build."]) task: String,
        @CommandLine.Option(names = ["-o", "--output-dir"], paramLabel = "DIR", description = ["Where to place the result (default: output)."]) outputDir: Path?
    ) {
        // On Windows the symbolic-link test runs first, before any prompt, licence call or build.
        if (CurrentOperatingSystem.isRunningOnWindows()) checkWindowsDeveloperModeIsOn()
        // The passphrase is settled before the licence check, and the build starts only if
        // checkAuth returns without throwing.
        maybeAskForPassphrase(config)
        checkAuth(config)
        makeAfterAuth(config, task, outputDir ?: Path.of("output"))
    }

    /** What `make` does once the licence check passed: builds [taskName] through the cache and places its result in [outputDir]. */
    fun makeAfterAuth(config: AppConfig, taskName: String, outputDir: Path): Path {
        val task = conveyorBuild(config).taskByName(taskName)
        // A task that produces no path is a user error naming both the task and the destination.
        val result = runTask(task, progressTracker) ?: throw UserError("The task $taskName has no result to place in $outputDir.")
        outputDir.createDirectories()
        // A folder's files (the site, an app's layout) go straight into the output folder, replacing those of the same names.
        val placed = if (result.isDirectory()) result.listDirectoryEntries() else listOf(result)
        // dest is only what gets reported: the folder itself for a directory result, else the file
        // inside it, e.g. a result named x.zip gives output/x.zip.
        val dest = if (result.isDirectory()) outputDir else outputDir.resolve(result.fileName.toString())
        // Each name about to be placed is removed first so the link replaces an older file of that
        // name; use closes the shell even if rm or hardLink throws.
        Shell(outputDir).use { shell ->
            placed.forEach { shell.rm(it.fileName.toString()) }
            shell.hardLink(result)
        }
        PrintUtils.printInfo("The result of $taskName is in $dest")
        return dest
    }

    @CommandLine.Command(name = "serve", description = ["Builds the download site and serves it over HTTP, rebuilding when an update file is requested."])
    fun serve(@CommandLine.Option(names = ["--port"], description = ["The port to listen on (default: \${DEFAULT-VALUE})."]) port: Int = 5000) {
        maybeAskForPassphrase(config)
        checkAuth(config)
        // The main thread parks on this latch, which is handed to the runnable registered as a
        // shutdown hook; once await returns, use closes the server.
        val latch = CountDownLatch(1)
        serveAfterAuth(config, port).use {
            PrintUtils.printInfo("Serving the site on http://localhost:$port/download.html")
            Runtime.getRuntime().addShutdownHook(Thread(ConveyorServeClosure2(latch)))
            latch.await()
        }
    }

    /** What `serve` does once the licence check passed: the site is built on the first request and when an update file is asked for. */
    fun serveAfterAuth(config: AppConfig, port: Int): StaticHTTPServer {
        // These name patterns are the files the doc comment means; each callback run creates a new
        // ConveyorBuild over the shared cache and runs its site task.
        return StaticHTTPServer(port, setOf("download.html", "*.appinstaller", "appcast-*.rss", "InRelease")) {
            Logger.info(ConveyorServeClosure)
            runTask(conveyorBuild(config).taskByName("site"), progressTracker)!!
        }
    }

    private fun conveyorBuild(config: AppConfig): ConveyorBuild {
        // lateinit lets the BasicBuild's task lambda refer to the ConveyorBuild that wraps it; the
        // lambda must not run before the assignment below.
        lateinit var conveyorBuild: ConveyorBuild
        // Relative paths resolve against the config file's folder, e.g. -f proj/conveyor.conf
        // gives the absolute path of proj.
        val origin = configFile.toAbsolutePath().parent
        // The task set is the site tasks (null machine) plus the tasks of every machine listed in
        // the config.
        val delegate = BasicBuild(origin, cache) { conveyorBuild.tasksForMachine(null) + config.machines.flatMap(conveyorBuild::tasksForMachine) }
        conveyorBuild = ConveyorBuild(delegate, config)
        return conveyorBuild
    }

    private val cache: DiskCache by lazy {
        // Same fallback order as defaultsPath but with .cache; lazy, so commands that never build
        // or check a licence don't create it.
        val cacheHome = System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
            ?: ((System.getenv("HOME")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")) + "/.cache")
        DiskCache(Path.of(cacheHome, "hydraulic", "conveyor"))
    }

    private fun checkAuth(config: AppConfig) {
        // Without this property make and serve stop here, before any build.
        val server = System.getProperty(LICENSE_SERVER_PROPERTY)
            ?: throw UserError("The licence server can't be reached: none is set (system property $LICENSE_SERVER_PROPERTY).")
        val client = LicenseAuthorizationClient(cache, URI(server), LICENSE_SERVER_KEY)
        // Only the host of the site's base URL takes part; its scheme and path don't affect the
        // licence domain.
        val domain = UsageDomain(config.site.baseURL.host)
        // fresh turns true only if evaluate invokes the supplier to gather evidence from the
        // config, and only then is the first-time message printed.
        var fresh = false
        val auth = try {
            traceElapsed("Checking the licence for $domain") {
                client.evaluate(domain, Supplier {
                    Logger.debug(ConveyorCheckAuthAuthClosure1x1x1)
                    fresh = true
                    client.evidenceFromConfig(config.outerConfig)
                })
            }
        } catch (e: LicenseAuthorizationClient.AuthorizationException) {
            // Both failure kinds become user errors that keep the original exception as the cause.
            throw UserError("The licence check failed: ${e.message}", e)
        } catch (e: IOException) {
            throw UserError("The licence server at $server can't be reached: $e", e)
        }
        Logger.debug(ConveyorCheckAuthClosure1x1(auth.firstTimeMessage ?: "", auth.everyTimeMessage ?: ""))
        if (fresh) auth.firstTimeMessage?.let { PrintUtils.printInfo(it) }
        // The every-time message, when present, is printed on every successful check.
        auth.everyTimeMessage?.let { PrintUtils.printInfo(it) }
    }

    private fun checkWindowsDeveloperModeIsOn() {
        // Creating a link is the test itself; its target need not exist, and failure means the
        // process can't create symbolic links.
        val dir = Files.createTempDirectory("symlink-check")
        val result = runCatching { Files.createSymbolicLink(dir.resolve("link"), dir.resolve("target")) }
        if (result.isFailure) {
            Logger.debug(ConveyorCheckWindowsDeveloperModeIsOnClosure(result))
            throw UserError("Conveyor needs to create symbolic links. Please turn on Developer Mode in the Windows settings (Privacy & security > For developers).")
        }
    }

    @CommandLine.Command(name = "jdks", description = ["Lists the JDKs you can import with include required(\"/stdlib/jdk/<version>/<distro>.conf\")."])
    fun jdks() = jdkTable()

    @OptIn(ExperimentalTerminalApi::class)
    private fun jdkTable() {
        val jdkStdLib = "stdlib/jdk"
        // Each resource path is mapped to a (version, distro) pair or dropped, some pairs are
        // filtered out by distro, and the rest are grouped as version to distros.
        val versionsToDistros = listResources(jdkStdLib)
            .mapNotNull(ConveyorJdkTableVersionsToDistrosClosure2(jdkStdLib))
            .filterNot { ConveyorJdkTableVersionsToDistrosClosure(it.second) }
            .groupBy({ it.first }, { it.second })
        val versions = versionsToDistros.keys.sortedWith(ConveyorJdkTableInlinedSortedByClosure())
        // Columns are every distro that appears for any version, once each, in alphabetical order.
        val distros = versionsToDistros.values.flatten().distinct().sorted()
        // One row per version and one column per distro, with a tick where that version is offered
        // by that distro.
        val cells = versions.map { v -> distros.map { d -> if (d in versionsToDistros.getValue(v)) "✓" else "" } }
        Terminal().println(fancyTable(distros, versions, cells))
    }

    private fun fancyTable(columnTitles: List<String>, rowTitles: List<String>, rowData: List<List<String>>): Table =
        table(ConveyorFancyTableClosure(columnTitles, rowTitles, rowData))

    /** The files under a resource directory, as resource paths. */
    private fun listResources(dir: String): List<String> {
        // Resources packed in a jar can be walked only through a zip filesystem opened on the jar
        // URI; otherwise the URI maps straight to a Path.
        val uri = Conveyor::class.java.getResource("/$dir")!!.toURI()
        // Each file becomes dir plus its relative path with forward slashes, e.g.
        // stdlib/jdk/<version>/<distro>.conf.
        fun list(root: Path) = Files.walk(root).use { s -> s.filter(Files::isRegularFile).map { "$dir/" + root.relativize(it).invariantSeparatorsPathString }.toList() }
        return if (uri.scheme == "jar") FileSystems.newFileSystem(uri, emptyMap<String, Any>()).use { list(it.getPath("/$dir")) } else list(Path.of(uri))
    }

    /**
     * Running conveyor with no subcommand is reported as a parameter error.
     */
    override fun run() = throw CommandLine.ParameterException(spec.commandLine(), "Missing command: say what to do.")

    /**
     * Supplies the text for --version, which mixinStandardHelpOptions adds.
     */
    class VersionProvider : CommandLine.IVersionProvider {
        override fun getVersion() = arrayOf("${ConveyorApplication.metadata.displayName} ${ConveyorApplication.metadata.version}")
    }

    companion object {
        val plausibleMachines: Set<Machine> = listOf("windows", "mac", "linux").flatMap { Machine.parseAll(it, true) }.toSet()

        /**
         * Five machines; Linux on ARM is spelled out as AArch64 with glibc.
         */
        val supportedMachines: Set<Machine> = setOf(
            Machine.WINDOWS_AMD64, Machine.MACOS_AMD64, Machine.MACOS_AARCH64, Machine.LINUX_AMD64,
            LinuxMachine(CPUArchitectures.AARCH64, CLibraries.GLIBC)
        )

        val keysToRedact = setOf("app.signing-key", "app.mac.notarization.app-specific-password")

        /** The system property that points at the licence server. */
        const val LICENSE_SERVER_PROPERTY = "conveyor.license-server"

        // The licence server signs authorizations with this key.
        private val LICENSE_SERVER_KEY = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode("MCowBQYDK2VwAyEANhFBk1Af4quU5pTeEBOhM+LCzbTzjgeScJoHZyxTFHg=")))

        /** For each compatibility level, the function that views a config as [AppConfig]. */
        fun getConfigViewConverters(passphraseFromCLI: String?): Map<Int, (Config, ConfigOrigin) -> AppConfig> =
            (1..AppConfig.HIGHEST_SCHEMA_VERSION).associateWith { ConveyorCompanionGetConfigViewConvertersClosure1x1(passphraseFromCLI, it) }
    }
}
