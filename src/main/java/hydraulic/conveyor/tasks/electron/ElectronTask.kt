/*
 * Imports a prebuilt Electron runtime zip into the layout tree for one target machine when
 * app.electron.version is set. calculateImports requires the Electron stdlib config to be included
 * and warns once if the major version is untested. It then builds a download URL from the base
 * URL, version, OS and CPU names, and imports that URL with remap rules for the OS. Without a
 * version, the task reports itself disabled by configuration and imports nothing.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

/**
 * Inclusive bounds of the tested Electron major versions; a version outside them only triggers a
 * warning.
 */
private const val LOWEST_VERSION_TESTED = 18
private const val HIGHEST_VERSION_TESTED = 21

@MachineScope
class ElectronTask(build: ConveyorBuild, private val machine: Machine,
                        private val appConfig: AppConfig
) : AbstractLayoutTreeTask(build, 1) {
    private val config: ElectronConfig = appConfig.electron
    private val isElectronApp = config.version != null

    /**
     * Valid only for Electron apps; check throws IllegalStateException otherwise.
     */
    private val electronVersion: String
        get() {
            check(isElectronApp)
            return config.version!!
        }

    override val unavailability: BuildTask.Unavailable? get() =
            BuildTask.DisabledByConfiguration("app.electron.version")
                    .takeIf { config.version == null }

    /**
     * OS and CPU names used in the release zip name; any other value goes to unreachable.
     */
    private val electronOS: String
        get() = when (machine.os) {
            OperatingSystems.macOS -> "mas"
            OperatingSystems.Windows -> "win32"
            OperatingSystems.Linux -> "linux"
            else -> unreachable("Unsupported Electron operating system ${machine.os}")
        }

    private val electronCPU: String
        get() = when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "arm64"
            else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
        }

    /**
     * Rules passed as includes to importURL. On macOS they exclude the Electron executable, lift
     * Electron.app/Contents to Contents and exclude everything else. Windows and Linux drop
     * default_app.asar and rename the executable after the app.
     */
    private val remap: List<String>
        get() = when (machine.os) {
            OperatingSystems.macOS -> listOf(
                    "-Electron.app/Contents/MacOS/Electron",
                    "Electron.app/Contents/** -> Contents",
                    "-**"
            )

            OperatingSystems.Windows -> listOf(
                    "-resources/default_app.asar",
                    "electron.exe -> ${appConfig.displayName}.exe"
            )

            OperatingSystems.Linux -> listOf(
                    "-resources/default_app.asar",
                    "electron -> ${appConfig.fsname}"
            )

            else -> throw UserError("Unsupported operating system for Electron apps:${machine.os.displayName}")
        }

    override fun calculateImports() {
        if (!isElectronApp) return
        UserError.verify(appConfig.outerConfig.hasPath("internal.electron-stdlib-imported"),
                """Electron not configured correctly. You must have 'include required("/stdlib/electron/electron.conf")' in your config at the top level to use Electron.""")
        // Major is the text before the first dot, so "20.1.0" gives 20; a non-numeric prefix makes
        // toInt throw NumberFormatException.
        val major = electronVersion.split('.').first().toInt()
        // The upper test is the same as major > HIGHEST_VERSION_TESTED.
        if (major < LOWEST_VERSION_TESTED || major >= (HIGHEST_VERSION_TESTED+1)) {
            PrintUtils.warnOnce("Only Electron versions between $LOWEST_VERSION_TESTED and $HIGHEST_VERSION_TESTED have been tested. Using Electron $major will probably work but verify the results thoroughly.")
        }
        // For example, version 20.1.0 on Windows AMD64 resolves
        // v20.1.0/electron-v20.1.0-win32-x64.zip against the base URL.
        val uri = config.downloadBaseURL.resolve("""v${electronVersion}/electron-v${electronVersion}-$electronOS-$electronCPU.zip""")
        importURL(uri, includes = remap)
    }
}
