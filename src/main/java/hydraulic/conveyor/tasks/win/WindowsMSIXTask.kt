/*
 * Builds the MSIX package for one CPU architecture from the app directory that WindowsAppTask
 * leaves in the cache. The package publisher comes from the signing certificate's subject. The
 * manifest's launcher entries come from the app's entry points. During build, an update-check stub
 * executable is generated and signed, then added to the package root; MSIXBuilder receives the
 * manifest, MIME map and signing data. The cache key covers the CPU, start-on-login, certificate
 * fingerprint, timestamping server, rendered manifest and flattened MIME types, so a change in any
 * of them forces a rebuild.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.microsoftName
import hydraulic.factory.tasks.BuildTask.DisabledByConfiguration
import hydraulic.factory.tasks.BuildTask.Unavailable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.tinylog.kotlin.Logger

/** Generates MSIX packages. */
@WindowsScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    internal val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys
) : CachedTreeTask(build, 3) {
    /**
     * Built once, on first use, and it reads windowsApp.result, so it depends on that task having
     * produced a result.
     */
    val exes by lazy { ExeSet() }

    inner class ExeSet {
        val startMenuEntryPoints: Set<String>
        val nonStartMenuEntryPoints: Set<String>

        init {
            val entryPoints = windowsApp.result.entryPoints
            // single throws unless there is exactly one primary GUI entry point, so zero or two
            // primaries fail here.
            val primary = entryPoints.single { it.primaryGUIEntryPoint }

            // Only the primary GUI entry point goes in the start menu.
            startMenuEntryPoints = setOf(primary.path)

            // For entry points A (primary), B and C, this gives start menu {A} and non-start-menu
            // {B, C}.
            nonStartMenuEntryPoints = entryPoints
                .filter { !it.primaryGUIEntryPoint }
                .map { it.path }
                .toSet()
        }
    }

    // Windows wants the subject's RDNs in reverse order, using its own attribute names.
    val publisher:String get() {
        // Used for the stub's publisher, which is generated with the same identity name as the
        // manifest, so the two publisher values are built from the same certificate.
        return formatX500NameForWindows(publisherX500Name)
    }

    private val publisherX500Name: X500Principal
        get() {
            // The non-null assertion throws when no signing key is loaded. The unavailability
            // checks run before this on the normal path.
            val key = keys.signingKey!!
            val publisher = key.certificates.first()
            return publisher.subjectX500Principal
        }

    /**
     * The sign flag is checked first, so a disabled configuration is reported even when the key
     * file is also missing.
     */
    override val unavailability: Unavailable?
        get() = if (!windowsConfig.sign)
                    DisabledByConfiguration("app.windows.sign")
                else if (!keys.hasKeyQuickCheck)
                    Unavailable("Key/certificate file not found.")
                else
                    null

    /**
     * Rendered again on every access. Both cacheKey and build read it, so it must come out the
     * same each time for caching to hold.
     */
    private val manifest: String get() {
        val renderer = MSIXManifestRenderer(windowsConfig.manifests)
        renderer.startOnLogin = windowsConfig.startOnLogin

        // Start menu entry points first, then the others.
        return renderer.render(publisherX500Name,
            exes.startMenuEntryPoints.map { path: String -> MSIXManifestRenderer.Launcher(path, true) } +
                    exes.nonStartMenuEntryPoints.map { path: String -> MSIXManifestRenderer.Launcher(path, false) }
        )
    }

    private val mimeMap: Config get() {
        return windowsConfig.manifests.msix.mimeTypes
    }

    /**
     * A certificate that changes its fingerprint changes this key. With no key, the literal
     * "(none)" is used.
     */
    override val cacheKey: String get() {
        val startOnLogin = windowsConfig.startOnLogin
        val certsFP = keys.signingKey?.certificatesFingerprint ?: "(none)"

        return """
            Package for CPU architecture $cpu
            
            Start at login: $startOnLogin
            
            ## Signing
            
            With certificate: $certsFP
            Timestamping with: ${windowsConfig.timestampingServer}
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(manifest, ConfigUtilities.renderToFlatProperties(mimeMap))
    }

    override val pathToGet: Path get() {
        return super.pathToGet.resolve(fileName)
    }

    /**
     * With fsname app, version 1.2 and revision 3, the name is app-1.2-3.M.msix, where M is
     * cpu.microsoftName. With revision 0, it is app-1.2.M.msix.
     */
    val fileName: String get() {
        return if (appConfig.revision > 0)
            "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}.${cpu.microsoftName}.msix"
        else
            "${appConfig.fsname}-${appConfig.version}.${cpu.microsoftName}.msix"
    }

    /**
     * The stub is written into the shell directory, not the cached app directory. It enters the
     * package only through additionalFilesForRoot.
     */
    override fun build(shell: Shell) {
        val updateCheckStub = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)

        // Check doesn't already exist.
        val conflictFile = windowsApp.result.appPathInCache.resolve(updateCheckStub.fileName)
        // The stub goes into the package root under this name, so an app file with the same name
        // at the root of the cached app would clash with it.
        UserError.verify(Files.notExists(conflictFile),
            "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor.")

        writeMSIXStub(updateCheckStub)
        val msixb = MSIXBuilder(windowsApp.result.appPathInCache)
        msixb.manifest = manifest
        keys.signingKey?.let { msixb.signingData = MSIXBuilder.SigningData(it.keyPair, it.certificates, windowsConfig.timestampingServer) }
        msixb.mimeMap = mimeMap
        msixb.additionalFilesForRoot.add(MSIXBuilder.FileEntry(updateCheckStub))

        msixb.addResources(windowsConfig.manifests.msix, windowsIcon.fetchIconsTask.resolved, shell.dir(),
            WindowsMSIXTaskBuildClosure(msixb, this, shell))
    }

    /**
     * singleOrNull yields null for both zero and duplicate matches. Two 256-pixel icons therefore
     * fail with the same message as none.
     */
    internal fun writeMSIXStub(outFile: Path) {
        val icons = windowsIcon.fetchIconsTask.resolved
        val tileIcon = UserError.verifyNotNull(
            icons.singleOrNull { it.size == 256 },
            "You must have a 256x256 icon image."
        )
        val splashIcon = UserError.verifyNotNull(
            icons.singleOrNull { it.size == 512 },
            "You must have a 512x512 icon image."
        )
        val url = appInstallerFileURL(appConfig)
        Logger.debug(WindowsMSIXTaskWriteMSIXStubClosure(url, this))
        generateMSIXStub(
            outFile,
            listOf(tileIcon.path, splashIcon.path),
            url,
            windowsConfig.manifests.msix.identityName,
            publisher,
            windowsIcon.result
        )

        // The stub is an executable, so it gets an Authenticode signature.
        keys.signingKey?.let {
            // Signs with the whole certificate list and the private key, and timestamps against
            // the configured server.
            val signer = AuthenticodeSigner(it.certificates.toTypedArray<X509Certificate>(), it.keyPair.private)
                .withProgramName(appConfig.displayName)
                .withTimestamping(true)
                .withTimestampingAuthority(windowsConfig.timestampingServer)
            Logger.debug(WindowsMSIXTaskWriteMSIXStubClosure2)
            signer.sign(Signable.of(outFile.toFile()))
        }
    }

    companion object {
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"

        /**
         * A value containing any of these characters is wrapped in double quotes as a whole.
         * Nothing inside the value is escaped.
         */
        private const val x500EscapeChars = ",+=\"/<>#;"

        fun formatX500NameForWindows(publisherX500Name: X500Principal): String {
            // Takes BCStyle's attribute names and maps the state attribute to S instead of ST.
            val style = object : BCStyle() {
                init {
                    // Microsoft uses S, not ST.
                    defaultSymbols.put(BCStyle.ST, "S")
                }

                override fun toString(name: X500Name): String {
                    // The encoded order C, O, CN is reversed and joined with ", ". So C=US,
                    // O=Example Org, CN=Example becomes "CN=Example, O=Example Org, C=US".
                    return name.rdNs.reversed().joinToString { rdn ->
                        var value: String = (rdn.first.value as ASN1String).string
                        if (value.any { it in x500EscapeChars })
                            value = "\"$value\""
                        // BusinessCategory is always written in OID.<oid>=value form. Any type
                        // with no symbol falls back to the same form.
                        when (defaultSymbols.get(rdn.first.type) as? String) {
                            "BusinessCategory" -> "OID.${rdn.first.type}=$value"
                            else -> (defaultSymbols.get(rdn.first.type) as? String)?.let { "$it=$value" } ?: "OID.${rdn.first.type}=$value"
                        }
                    }
                }
            }
            // Re-reads the certificate subject's DER encoding with the custom style, so toString
            // uses the reversed, Windows-named formatting.
            return X500Name.getInstance(style, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
        }
    }
}
