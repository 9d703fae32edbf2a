/*
 * Assembles a macOS .app bundle for one CPU architecture and signs it when it can. build() runs in
 * a fixed order: JVM check, bundle layout, signing, then permission fixes. The layout comes from
 * one of three sources, checked in this order: a JVM app when the JVM helper is available, an
 * Electron app when that optional task is present, and otherwise the native inputs copied
 * unchanged. Each source returns the Contents/MacOS executables. The first of these names
 * CFBundleExecutable in an Info.plist merged from config, any plist already in the bundle, and
 * Sparkle keys.
 */
package hydraulic.conveyor.tasks.mac

import com.dd.plist.PropertyListParser
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory.fromAnyRef
import com.typesafe.config.ConfigValueType

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.asApplePList
import hydraulic.conveyor.mac.MacBundleSigner
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.conveyor.mac.injectMacDylib
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask.DisabledByConfiguration
import hydraulic.factory.tasks.BuildTask.Unavailable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.assertExists
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.singleEntry
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion

import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

@MacScope
class MacAppTask(
    build: ConveyorBuild,
    private val appleICNS: AppleIconConversionTask,
    private val cpu: CPUArchitecture,
    private val sparkleInputs: SparkleInputsTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    internal val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    @OptionalDependency var electron: ElectronTask?,
) : CachedTreeTask(build, version = 4)
{
    init {
        // Any machine that is not macOS fails at construction.
        require(machine.os == OperatingSystems.macOS)
    }

    override val dependencies: TaskDependencies get() {
        // The JVM helper's dependencies are added only when the JVM path will be taken.
        return super.dependencies + (if (isJVMApp) jvmHelper.dependencies else null)
    }

    override val unavailability: Unavailable? get() {
        // The first reason wins: a base reason, then, on AARCH64 only, DisabledByConfiguration
        // when signing is not requested, then Unavailable when signing is requested but not
        // available. On any other architecture the two signing checks never apply.
        return super.unavailability ?:
            DisabledByConfiguration("app.mac.sign").takeIf { cpu == CPUArchitectures.AARCH64 && !config.signingRequested }
                ?: Unavailable("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.").takeIf {
                    cpu == CPUArchitectures.AARCH64 && !config.signingAvailable
                }
    }

    /**
     * JVM takes priority over Electron, so an Electron task is ignored whenever the JVM helper
     * reports no unavailability.
     */
    private val isJVMApp get() = jvmHelper.unavailability == null
    private val isElectronApp get() = electron != null

    override val cacheKey: String get() {
        // The key holds the full config text plus a heading that names the app kind. Only the JVM
        // kind appends the helper's own cache key, so Electron and native keys differ by their
        // heading alone.
        return """
                ## Config
                        
                %s
        
                ## ${if (isJVMApp) "JVM"
                    else if (isElectronApp) "Electron"
                    else "Native"
                    }
                    
                %s
            """.trimIndent().format(
            config,
            if (isJVMApp)
                jvmHelper.cacheKey
            else if (isElectronApp) ""
            else ""
        )
    }

    private val appTransportSecurityExceptions: Map<String, Any> by lazy {
        // The map is empty for https update sites. For any other scheme it adds an exception for
        // the update host, including subdomains, that allows insecure HTTP loads. A warning is
        // printed unless the host is localhost, so an http URL on localhost gets the exception
        // silently.
        val url = config.baseURL
        if (url.scheme == "https")
            emptyMap()
        else {
            if (url.host != "localhost")
                PrintUtils.printWarning("Update serving site ${url.host} doesn't use HTTPS, the resulting app may be insecure.")
            // The host becomes the key wrapped in literal double quotes.
            val host = "\"" + url.host + "\""
            mapOf(
                "NSAppTransportSecurity" to mapOf(
                    "NSExceptionDomains" to mapOf(
                        host to mapOf(
                            "NSIncludesSubdomains" to true,
                            "NSExceptionAllowsInsecureHTTPLoads" to true,
                            "NSThirdPartyExceptionAllowsInsecureHTTPLoads" to true
                        )
                    )
                )
            )
        }
    }

    private val sparkleInfoEntries: Config by lazy {
        // The user's Sparkle options win, with the per-CPU feed URL, the Sparkle public key string
        // and any transport exceptions as fallbacks.
        val options = config.sparkleOptions.toConfig()
        val map = mapOf(
            "SUFeedURL" to config.sparkleURL(cpu),
            "SUPublicEDKey" to keys.sparklePublicKeyAsString
        ) + appTransportSecurityExceptions
        options.withFallback(ConfigFactory.parseMap(map))
    }

    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()
        layoutAppFolder(shell)
        maybeSign(shell)
        correctPermissions(shell.path(config.appFolderName))
    }

    private fun layoutAppFolder(shell: Shell) {
        // Everything inside this block runs in the app folder, so Contents/... paths are relative
        // to the bundle.
        shell.cd(config.appFolderName) {
            val contentsMacOS = if (isJVMApp) populateJVMApp(shell)
                else if (isElectronApp) populateElectronApp(shell)
                else populateNativeApp(shell)

            // The JVM and native paths put the main executable first, while the Electron path
            // keeps the order of the directory listing.
            UserError.verify(contentsMacOS.isNotEmpty(), "No executables were found in the Contents/MacOS directory for $machine.")
            val exeName = contentsMacOS.first().fileName.toString()
            // From here on, paths are relative to Contents, so the icon lands at
            // Contents/Resources/app.icns.
            shell.cd("Contents")
            shell.mkdir("Resources")
            shell.cp(appleICNS.result, "Resources/app.icns")

            writeAppInfoPList(shell, exeName = exeName)
            generatePkgInfo(shell)

            // Sparkle.framework is bundled for every update mode except none, the same condition
            // that adds the Sparkle plist entries.
            if (config.updateMode != "none") {
                shell.cp(sparkleInputs.result.singleEntry, "Frameworks/Sparkle.framework")
            }
        }
    }

    private fun populateElectronApp(shell: Shell): List<Path> {
        // The Electron task's bundle is copied in first, and the later steps edit that copy in
        // place.
        shell.cp(checkNotNull(electron).result, ".")

        // Discard unused cruft.
        shell.rm("Contents/Resources/electron.icns")
        shell.rm("Contents/Resources/default_app.asar")

        // Copy the Electron bootstrap launcher into Contents/MacOS
        val binary = shell.path("Contents/MacOS/${config.displayName}")
        // The bootstrap launcher takes the display name, so it becomes the main executable that
        // layoutAppFolder expects.
        copyResourceTo(shell::class.java, "/launchers/mac/${cpu.identifier}/electron-bootstrap", binary)
        deobfuscateBinary(binary)

        // Copy our app inputs into Contents/Resources
        shell.cp(baseConfiguredInputs.result, shell.mkdir("Contents/Resources/app"))

        // Inject the Sparkle loader into the executables.
        injectSparkle(shell)

        // Rename Electron helpers in Contents/Frameworks
        for (helperPath in shell.ls("Contents/Frameworks/Electron Helper*.app")) {
            // Example: "Electron Helper (GPU).app" gives helperName "Electron Helper (GPU)",
            // suffix "Helper (GPU)" and descriptor "GPU". With display name Foo, the executable
            // and folder become "Foo Helper (GPU)" and the identifier ends in ElectronHelperGPU. A
            // plain "Electron Helper.app" gives descriptor "Helper", because removeSurrounding
            // leaves a string unchanged unless both ends match.
            val helperNameApp = helperPath.fileName.toString()
            val helperName = helperNameApp.removeSuffix(".app")
            val helperSuffix = helperName.removePrefix("Electron ")
            val helperDescriptor = helperSuffix.removeSurrounding("Helper (", ")")
            // The executable is renamed inside the helper before the helper folder itself is
            // renamed, so these old-name paths are still valid.
            shell.mv("Contents/Frameworks/$helperNameApp/Contents/MacOS/$helperName", "Contents/Frameworks/$helperNameApp/Contents/MacOS/${config.displayName} $helperSuffix")
            val helperInfo = shell.path("Contents/Frameworks/$helperNameApp/Contents/Info.plist")
            // The helper's plist is read, three keys are replaced and the result is written back
            // to the same path, all before the folder rename below.
            val helperInfoConfig = (plistToConfigValue(helperInfo) as ConfigObject)
                .withValue("CFBundleExecutable", fromAnyRef("${config.displayName} $helperSuffix"))
                .withValue("CFBundleName", fromAnyRef("${config.displayName} $helperSuffix"))
                .withValue("CFBundleIdentifier", fromAnyRef("${config.rdnsName}.ElectronHelper$helperDescriptor"))
            shell.write(helperInfo, helperInfoConfig.asApplePList(4))
            shell.mv("Contents/Frameworks/$helperNameApp", "Contents/Frameworks/${config.displayName} $helperSuffix.app")
        }

        return shell.ls("Contents/MacOS")
    }

    private fun populateNativeApp(shell: Shell): List<Path> {
        // Native inputs are used exactly as supplied, and injectSparkle both adds the dylib and
        // returns the executable list.
        shell.cp(baseConfiguredInputs.result, ".")
        return injectSparkle(shell)
    }

    private fun injectSparkle(shell: Shell): List<Path> {
        // Add our dylib to the main app
        shell.mkdir("Contents/Frameworks")
        val dylib = shell.path("Contents/Frameworks/libconveyor.dylib")
        val arch = cpu.toString().lowercase()
        // The dylib is copied into Frameworks even when injection is turned off.
        copyResourceTo(shell::class.java, "/launchers/mac/$arch/libconveyor", dylib)
        deobfuscateBinary(dylib)

        // A missing Contents/MacOS raises the given message, and a plain file at that path fails
        // the check.
        val contentsMacOS = shell.ls(
            assertExists(shell.path("Contents/MacOS"), "a macOS bundle requires a Contents/MacOS directory.").also { check(it.isDirectory()) }
        ).toMutableList()

        // Ensure the main executable is always the first file.
        val mainExePos = contentsMacOS.indexOfFirst { it.fileName.toString() == config.displayName }
        // indexOfFirst gives -1 when the name is absent and 0 when it is already first, and both
        // leave the list as it is. Example: [helper, Foo] with display name Foo becomes [Foo,
        // helper].
        if (mainExePos > 0)
            contentsMacOS.add(0, contentsMacOS.removeAt(mainExePos))

        if (config.injectSparkleLoader) {
            // Each executable that is not skipped gets the dylib added at a path relative to that
            // executable's own folder.
            for (exe in contentsMacOS) {
                if (!shouldSkipInjection(exe)) {
                    Logger.info(MacAppTaskInjectSparkleClosure2(exe))
                    injectMacDylib(exe, "@executable_path/../Frameworks/libconveyor.dylib", false)
                } else
                    Logger.info(MacAppTaskInjectSparkleClosure3(exe))
            }
        }

        return contentsMacOS
    }

    private fun shouldSkipInjection(exe: Path): Boolean {
        // The result is false (inject) when any architecture slice, or the thin binary, loads a
        // library that matches the search. Any exception is logged, warned about once and returns
        // true, which skips injection for that file.
        try {
            val exePath = exe.toAbsolutePath().toString()
            var uses = false
            try {
                // The file is tried first as a fat binary. A ValidationNotEqualError sends it to
                // the thin Mach-O branch, which reopens the file with a new stream.
                RandomAccessFileKaitaiStream(exePath).use { k ->
                    val kfs = MachOFat(k)
                    for (fatArch in kfs.fatArchs()) {
                        val obj = fatArch.`object`()
                        // Look for GUI frameworks among the linked libraries.
                        if (searchMachOForGUILibraries(obj, exe)) {
                            // The first matching slice decides the result, so the remaining slices
                            // are not read.
                            uses = true
                            break
                        }
                    }
                }
            } catch (ignored: KaitaiStream.ValidationNotEqualError) {
                // Not a fat binary, parse differently
                RandomAccessFileKaitaiStream(exePath).use { k ->
                    val obj = MachO(k)
                    if (searchMachOForGUILibraries(obj, exe))
                        uses = true
                }
            }
            return !uses
        } catch (e: Exception) {
            Logger.error(e, "Mach-O parse failure in $exe")
            PrintUtils.warnOnce("Could not determine if ${exe.fileName} uses Cocoa due to Mach-O parsing failure. Assuming it does!")
            return true
        }
    }

    private fun searchMachOForGUILibraries(machO: MachO, exe: Path): Boolean {
        var uses = false
        // Only LOAD_DYLIB and LOAD_WEAK_DYLIB commands count. A name ending in AppKit, Cocoa or
        // Electron Framework, or containing Sparkle, sets the result, and every library is still
        // traced because the loop never breaks.
        for (com in machO.loadCommands()) {
            if (com.type() != MachO.LoadCommandType.LOAD_DYLIB && com.type() != MachO.LoadCommandType.LOAD_WEAK_DYLIB)
                continue
            val libName = (com.body() as MachO.DylibCommand).name()

            Logger.trace(MacAppTaskSearchMachOForGUILibrariesClosure(exe, libName))
            uses = uses || libName.endsWith("AppKit") || libName.endsWith("Cocoa") || libName.endsWith("Electron Framework")
            if (libName.contains("Sparkle")) {
                uses = true
            }
        }
        return uses
    }

    private fun maybeSign(shell: Shell) {
        if (willSign()) {
            // getString throws if LSMinimumSystemVersion is missing from the Info.plist config, so
            // a signed build needs it.
            val lsMinVersion = ComparableVersion(config.infoPlist.toConfig().getString("LSMinimumSystemVersion"))

            // Sign the bundle that we just assembled, in the build directory.
            val identity = keys.codeSigningKey!!
            val signer = MacBundleSigner(identity, lsMinVersion)
            signer.sign(shell.dir() / config.appFolderName, config.entitlementsPList, progressTracker)
        } else {
            // This repeats the AARCH64 unavailability rule at build time, so an unsigned Apple
            // Silicon bundle is never left as the result.
            if (cpu == CPUArchitectures.AARCH64)
                throw UserError("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.")
        }
    }

    /**
     * Signing needs both the request and a key, and this result also sets blockCodeInjection on
     * the JVM launchers.
     */
    private fun willSign(): Boolean = config.signingRequested && keys.codeSigningKey != null

    private fun correctPermissions(appFolder: Path) {
        // Fix up permissions across the bundle.
        val shell = Shell(appFolder)
        shell.chmod(appFolder, "u+rw,g-w", "g-w,o-w")

        // Make everything in Contents/MacOS executable.
        for (path in shell.path("Contents/MacOS/").listDirectoryEntries()) {
            // Only the direct entries of Contents/MacOS are set to 755, with no recursion into
            // subfolders.
            shell.chmod(path, "755", "")
        }
    }

    private fun writeAppInfoPList(shell: Shell, exeName: String): Path {
        // The merge order sets precedence: config values beat the plist already in the bundle,
        // which beats the Sparkle entries. CFBundleExecutable is then forced to the detected
        // executable whatever the earlier sources held.
        var infoPlist = config.infoPlist
        if (shell.exists("Info.plist"))
            infoPlist = infoPlist.withFallback(plistToConfigValue(shell.path("Info.plist")) as ConfigObject)
        if (config.updateMode != "none")
            infoPlist = infoPlist.withFallback(sparkleInfoEntries)
        infoPlist = infoPlist.withValue("CFBundleExecutable", fromAnyRef(exeName))

        val version = infoPlist.toConfig().getString("CFBundleVersion")
        // Every dot-separated part must parse as an Int. For example, 1.2.3 passes, while
        // 1.2-beta, 1..2 (an empty part) and any part above Int.MAX_VALUE fail with this error.
        UserError.verify(version.split(".").all { it.toIntOrNull() != null },
            """
            Mac app bundles are picky about version numbers. They must consist solely of numbers separated by dots.
            You are trying to use: $version which doesn't comply with the rules.
            See: https://developer.apple.com/documentation/bundleresources/information_property_list/cfbundleversion
            Or, try overriding `app.mac.info-plist.CFBundleVersion` with a version number they will accept.
            """.trimIndent()
        )

        return shell.write("Info.plist", infoPlist.asApplePList(4))
    }

    private fun plistToConfigValue(plistPath: Path): ConfigValue {
        val dict = Files.newInputStream(plistPath).use {
            // The dd-plist parser accepts the plist formats it knows, and the root must convert to
            // a config object or the check below fails.
            PropertyListParser.parse(it)
        }
        val javaObj = dict.toJavaObject()
        val configValue = fromAnyRef(javaObj)
        check(configValue.valueType() == ConfigValueType.OBJECT) { "Info.plist is an unknown format, root object is ${dict.javaClass.simpleName}, converted object was ${configValue.valueType()}" }
        return configValue
    }

    private fun generatePkgInfo(shell: Shell) {
        // Write the PkgInfo type/creator file.
        shell.path("PkgInfo").writeText("APPL????")
    }

    private fun populateJVMApp(shell: Shell): List<Path> {
        val enhancedConfig = jvmHelper.enhancedConfig
        // The GUI descriptor is the template: CLI launchers copy it and replace only the launcher
        // name and the JVM config.
        val guiLauncherDescriptor = JVMLauncher(
            "",
            machine,
            enhancedConfig.gui,
            blockCodeInjection = willSign(),
            aggressiveUpdates = config.updateMode == "aggressive"
        )

        // The launcher uses gui.exeName when it is set and the display name otherwise, which
        // matches the name injectSparkle and layoutAppFolder look for.
        val launcherName: String = enhancedConfig.gui.exeName ?: config.displayName
        val guiLauncher = guiLauncherDescriptor.copy(
            launcherName = launcherName
        )

        // A missing GUI main class stops the build with this UserError, even for apps that are CLI
        // only.
        UserError.verifyNotNull(guiLauncher.jvmConfig.mainClass, "Your application must have a GUI entry point for macOS. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")

        val cliLauncherDescriptors = enhancedConfig.cli.map {
            // Every CLI entry must have an exeName, or checkNotNull throws.
            guiLauncherDescriptor.copy(launcherName = checkNotNull(it.exeName), jvmConfig = it)
        }

        val options = JVMAppTaskHelper.Options(
            Paths.get("MacOS"),
            Paths.get("Resources"),
            Paths.get("runtime"),
            guiLauncher,
            cliLauncherDescriptors,
            Paths.get("Contents", "Home")
        )

        // The block's last expression is the return value: absolute launcher paths, GUI first,
        // which the main-first rule in layoutAppFolder depends on.
        return shell.cd("Contents") {
            // Build the JVM app into the bundle.
            jvmHelper.build(shell.dir(), options, shell.progressTracker)

            // Finish the bundled runtime from inside its home directory.
            shell.cd("runtime/Contents/Home") {
                // This runs inside the runtime's Contents/Home, so the unwanted JDK file paths
                // resolve relative to that folder.
                MacAppTaskPopulateJVMAppClosure1x1(this@MacAppTask, shell).invoke()
            }

            // The launchers' paths, the first of which is the main launcher.
            (listOf(guiLauncher.launcherName) + cliLauncherDescriptors.map { it.launcherName }).map { shell.dir() / options.launcherPath / it }
        }
    }
}
