/*
 * Assembles a Windows app directory for a JVM, Electron or native app as a cached build task. The
 * build fills an "app" subdirectory, then edits each entry-point EXE's resources (icon and
 * manifest) and optionally its subsystem. After that it copies the icon, signs the code files when
 * signing is on, and writes entrypoints.json next to "app". loadFrom reads that same layout back,
 * so build and loadFrom must agree on both file names. Each signed file comes from its own cache
 * entry and is hard-linked back into place.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.peHeaderOffset
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.fingerprint

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import kotlin.io.path.Path
import kotlin.io.path.div
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

import net.jsign.AuthenticodeSigner
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem

import org.tinylog.kotlin.Logger

@WindowsScope
class WindowsAppTask(
    build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val windowsIcon: WindowsIconTask,
    private val windowsConfig: WindowsConfig,
    private val keys: WindowsKeys,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    @OptionalDependency private var electron: ElectronTask?
) : CachedBuildTask<WindowsAppTask.Result>(build, 3), Gettable
{
    init
    {
        // The task only handles Windows machines; building it for another OS fails at construction
        // with IllegalArgumentException.
        require(machine.os == OperatingSystems.Windows)
    }

    // An app counts as JVM when the helper reports no unavailability; build tests this before the
    // Electron case, so JVM wins if both apply.
    private val isJVMApp get() = jvmHelper.unavailability == null

    private val isElectronApp get() = electron != null

    // Only JVM apps pull in the JVM helper's dependencies.
    override val dependencies get() = super.dependencies + (if (isJVMApp) jvmHelper.dependencies else null)

    // JVM apps keep launchers in bin and app files in app; Electron and native apps use the root
    // for both, so app.ico lands at the root for them.
    private val launcherPath get() = Path(if (isJVMApp) "bin" else ".")
    private val appFilesPath get() = Path(if (isJVMApp) "app" else ".")

    // path is relative to the app directory; a null consoleMode leaves the EXE's subsystem
    // untouched, and build requires exactly one primaryGUIEntryPoint.
    @Serializable
    data class WindowsEntryPoint(val path: String, val consoleMode: Boolean?, val primaryGUIEntryPoint: Boolean)

    class Result(val entryPoints: List<WindowsEntryPoint>, val appPathInCache: Path): Gettable
    {
        override val pathToGet = appPathInCache
    }

    // Any change to console mode, names, signing setup, rendered manifest or (for JVM apps) the
    // helper's key produces a different key, so the task is rebuilt.
    override val cacheKey get() = String.format("""
            Editing the EXE to produce a ${when (windowsConfig.console) {
                null -> "cli-autodetected"
                true -> "console mode"
                else -> "GUI"
            }} Windows app.
            
            FS Name: %s
            Display name: %s

            ## Signing            
            
            %s 
            
            ## Manifest
            
            %s
            
            ## ${if (isJVMApp) "JVM" else if (isElectronApp) "Electron" else "Native"}
            
            %s            
        """.trimIndent(), appConfig.fsname, appConfig.displayName, signingDescription(), windowsConfig.manifests.exe.render(), if (isJVMApp) jvmHelper.cacheKey else "")

    // willSign has already checked signingKey for null, and the certificate fingerprint makes a
    // change of certificate change the cache key.
    private fun signingDescription() = if (willSign()) """
                With certificate: ${keys.signingKey!!.certificatesFingerprint}
                Timestamping with: ${windowsConfig.timestampingServer}
            """.trimIndent() else "Signing not requested."

    // build writes entrypoints.json one level above "app" (it cds into app and writes
    // ../entrypoints.json), which is why both paths hang off cacheEntry here.
    override fun loadFrom(cacheEntry: Path): Result {
        val entryPointsFile = cacheEntry / "entrypoints.json"
        val entryPoints = Json.decodeFromString<List<WindowsEntryPoint>>(entryPointsFile.readText())
        return Result(entryPoints, cacheEntry / "app")
    }

    override val pathToGet: Path get() = result.appPathInCache

    override fun build(shell: Shell) {
        with(shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()

        // Working inside "app" keeps the app files apart from the entrypoints.json metadata
        // written at the end.
        shell.cd("app")

        val entryPoints: List<WindowsEntryPoint> =
            if (isJVMApp)
            {
                shell.populateJVMApp()
            } else if (isElectronApp)
            {
                populateElectronApp(shell)
            } else
            {
                // For native apps (like C++ or Golang binaries) we just link the Windows inputs into place.
                // Let's figure out what main entry point was present: the user can name one exe to indicate preference.
                shell.hardLink(baseConfiguredInputs.result, ".")
                // Example for fsname "myapp": [tool.exe] makes tool.exe primary; [a.exe,
                // myapp.exe] makes myapp.exe primary; [a.exe, b.exe] fails with a list of both
                // names.
                val console = windowsConfig.console
                val executables = shell.ls("*.exe")
                UserError.verify(executables.isNotEmpty(), "No EXE files were found in the root of the Windows inputs.")
                val fsnameWithExe = "${appConfig.fsname}.exe"
                val guiExecutable = executables.singleOrNull()
                UserError.verify(guiExecutable != null || executables.any { it.fileName.toString() == fsnameWithExe },
                    "When there is more than one EXE you must name one $fsnameWithExe to disambiguate the primary entry point:\n" +
                    executables.bulletedList { WindowsAppTaskBuildEntryPointsClosure1x2(it) }
                )
                executables.map { path -> WindowsEntryPoint(path.fileName.toString(), console, path == guiExecutable  || path.fileName.toString() == fsnameWithExe) }
            }

        // Exactly one entry point must be primary.
        check(entryPoints.count { it.primaryGUIEntryPoint } == 1)
        UserError.verify(entryPoints.isNotEmpty(), "No Windows executables were found in the inputs.")

        // Now edit the EXE files, adding an icon, a manifest and a subsystem type.
        for (entryPoint in entryPoints)
        {
            val exePath = entryPoint.path
            val isConsoleApp = entryPoint.consoleMode
            val exe = shell.dir() / exePath
            require(exe.extension.lowercase() == "exe")
            // A failed edit throwing UnsupportedOperationException becomes a one-time warning, and
            // the EXE is left as it was so the build can go on.
            FileChannel.open(exe, StandardOpenOption.READ, StandardOpenOption.WRITE).use { file ->
                try
                {
                    embedIconsAndManifest(file)
                    // A null console setting means the subsystem already in the file is kept.
                    if (isConsoleApp != null) modifySubsystemID(file, isConsoleApp)
                } catch (e: UnsupportedOperationException) {
                    Logger.error(e)
                    PrintUtils.warnOnce("Could not enhance ${exe.fileName}. ${e.message}")
                }
            }
        }

        shell.cp(windowsIcon.result, "${appFilesPath}/app.ico")

        // Signing comes after every EXE edit, because changing a file after signing would break
        // its Authenticode signature.
        signAllCodeFiles(shell)

        shell.write("../entrypoints.json", Json.encodeToString(entryPoints))
        }
    }

    // Links the Electron distribution into the root and the user's inputs into resources/app; the
    // single, primary entry point is the EXE named after the display name.
    private fun populateElectronApp(shell: Shell): List<WindowsEntryPoint>
    {
        check(isElectronApp)
        shell.hardLink(electron!!.result)
        shell.hardLink(baseConfiguredInputs.result, shell.mkdir("resources/app"))
        return listOf(WindowsEntryPoint("${appConfig.displayName}.exe", windowsConfig.console, primaryGUIEntryPoint=true))
    }

    // Signing needs both the config flag and a signing key.
    private fun willSign() = windowsConfig.sign && keys.signingKey != null

    private fun signAllCodeFiles(shell: Shell) {
        if (!willSign()) return
        val key = checkNotNull(keys.signingKey)
        val cacheEntry = shell.dir()
        val files = findAllCodeFiles(cacheEntry)
        signFiles(key, files)
    }

    // One signer is built and reused for every file; timestamping is retried up to 10 times
    // against the configured authority.
    private fun signFiles(key: X509SigningKey, signables: List<Path>)
    {
        val tsa = windowsConfig.timestampingServer
        // Create signer, set its properties
        val signer = AuthenticodeSigner(key.certificates.toTypedArray(), key.keyPair.private)
            .withProgramName(appConfig.displayName)
            .withTimestamping(true)
            .withTimestampingAuthority(tsa)
            .withTimestampingRetries(10)

        for (signable in signables.withProgress(progressTracker, ProgressReport("Signing")))
            signFile(signable, key, tsa, signer)
    }

    // The cache key covers the unsigned file's fingerprint, display name, certificate chain and
    // TSA, so an unchanged file reuses its earlier signed copy. The original is deleted first
    // because createLink fails when the link path already exists.
    private fun signFile(signable: Path, key: X509SigningKey, tsa: String, signer: AuthenticodeSigner)
    {
            // Sign into a cached directory, then replace the original file with a hard link to the signed copy.
            val cacheEntry = get(
                """# Signed Windows PE file ${signable.fileName}
              |
              |Fingerprint: ${signable.fingerprint()}
              |For: ${appConfig.displayName} 
              |Cert chain fingerprint: ${key.certificatesFingerprint}
              |TSA: $tsa""".trimMargin(),
                WindowsAppTaskSignFileDirClosure(signable, tsa, signer)
            )
            Files.delete(signable)
            Files.createLink(signable, cacheEntry / signable.fileName)
    }

    // Walks the whole tree and sorts the result so signing runs in a fixed order; use closes the
    // walk stream.
    private fun findAllCodeFiles(cacheEntry: Path): List<Path>
    {
        Files.walk(cacheEntry).use { stream ->
            return stream.filter(WindowsAppTaskFindAllCodeFilesClosure1x1).toList().sorted()
        }
    }

    // The manifest is always replaced. JVM and Electron EXEs always get the configured icon, while
    // a native EXE keeps its own icons unless it has none. The edits are saved back through the
    // same open channel.
    private fun embedIconsAndManifest(file: FileChannel)
    {
        val iconFile = windowsIcon.result
        check(iconFile.toString().lowercase().endsWith(".ico"))

        val newManifest = windowsConfig.manifests.exe.render()
        Logger.debug(WindowsAppTaskEmbedIconsAndManifestClosure2(iconFile, newManifest))

        val newEditor = PEResourceEditor.loadFrom(file)
        newEditor.setManifest(newManifest)

        if (isJVMApp || isElectronApp || newEditor.getIcons().isEmpty()) {
            val bytes = Files.readAllBytes(iconFile)
            newEditor.setIcons(listOf(ByteBuffer.wrap(bytes)))
        }

        newEditor.saveTo(file)
    }

    // Writes the 2-byte little-endian Subsystem value (3 for console, 2 for GUI) only when it
    // differs from the current one. The offset is the PE header offset plus 4 for the signature,
    // 20 for the COFF header and 68 within the optional header; with a header at 0x80 it writes at
    // 0xDC.
    private fun modifySubsystemID(file: FileChannel, isConsoleApp: Boolean)
    {
        val pe = PEFile(file)
        val newSubsystem = if (isConsoleApp) Subsystem.WINDOWS_CUI else Subsystem.WINDOWS_GUI
        if (pe.subsystem != newSubsystem)
        {
            Logger.debug(WindowsAppTaskModifySubsystemIDClosure(isConsoleApp))
            val data = if (isConsoleApp) 3 else 2
            file.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(data.toShort()).flip(), pe.peHeaderOffset + 4 + 20 + 68) // PE signature + COFF header + offset to IMAGE_OPTIONAL_HEADER Subsystem field
        }
    }

    // "Tool" becomes "Tool.exe"; "Tool.EXE" is kept unchanged because the check ignores case.
    private fun ensureExeSuffix(name: String): String {
        return if (!name.lowercase().endsWith(".exe")) name + ".exe" else name
    }

    // The GUI launcher defaults to GUI mode and each CLI launcher defaults to console mode when
    // neither its own config nor the Windows config says otherwise. CLI launchers are copies of
    // the main launcher with their own config and name, and each must have an exeName.
    private fun Shell.populateJVMApp(): List<WindowsEntryPoint> {
        val enhancedJVMConfig = jvmHelper.enhancedConfig
        val guiLauncherName = ensureExeSuffix(enhancedJVMConfig.gui.exeName ?: "${appConfig.displayName}.exe")
        val mainLauncher = JVMLauncher(guiLauncherName, machine, enhancedJVMConfig.gui, willSign(), consoleMode = enhancedJVMConfig.gui.console ?: windowsConfig.console ?: false)
        UserError.verifyNotNull(mainLauncher.jvmConfig.mainClass,
            "Your application must have a GUI entry point for Windows. If your app is CLI only, try setting its entry point as the GUI entry point anyway."
        )

        val cliLaunchers = enhancedJVMConfig.cli.map { cli ->
            mainLauncher.copy(ensureExeSuffix(cli.exeName!!), jvmConfig = cli, consoleMode = cli.console ?: windowsConfig.console ?: true)
        }

        val options = JVMAppTaskHelper.Options(launcherPath, appFilesPath, Path("."), mainLauncher, cliLaunchers, Path("."))
        if (mainLauncher.jvmConfig.mainClass == null && appConfig.windows?.updates?.blockStart == true) {
            throw UserError("Windows CLI applications cannot use aggressive updates. Windows doesn't check for updates during the CLI launch code path. Try setting `app.windows.updates` to `background` or `manual`.")
        }
        // The helper populates the current directory with launchers, app files and the runtime.
        jvmHelper.build(dir(), options, progressTracker)

        // Pull the server jvm.dll out of its subdirectory and into bin.
        val bin = dir() / options.runtimePath / "bin"
        val serverJvmDLLSubdir = bin / "server"
        val serverJvmDLL = serverJvmDLLSubdir / "jvm.dll"
        val jvmDLL = bin / "jvm.dll"
        // Files.move fails if bin/server/jvm.dll is missing or bin/jvm.dll already exists; the
        // server directory is removed only once it is empty.
        Files.move(serverJvmDLL, jvmDLL)
        if (serverJvmDLLSubdir.listDirectoryEntries().isEmpty())
            Files.delete(serverJvmDLLSubdir)

        // Unwanted JDK files are resolved against the current directory, and missing ones are
        // skipped.
        for (unwantedFile in jvmHelper.enhancedConfig.unwantedJDKFiles)
        {
            if (exists(unwantedFile))
            {
                Logger.debug(WindowsAppTaskPopulateJVMAppClosure(unwantedFile))
                rm(unwantedFile)
            }
        }

        // The main launcher comes first and is the only primary entry point; every path is
        // prefixed with the launcher directory, e.g. bin/MyApp.exe.
        return (listOf(
            WindowsEntryPoint((launcherPath / mainLauncher.launcherName).toString(), mainLauncher.consoleMode, true)
        ) + options.cliLaunchers.map {
            WindowsEntryPoint((options.launcherPath / it.launcherName).toString(), it.consoleMode, false)
        })
    }
}
