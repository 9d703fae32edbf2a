/*
 * Builds the app's download site directory from the outputs of whichever packaging tasks exist for
 * the build. build() first hard-links each present packaging task's result into the site, then
 * copies user site inputs and collects resolved download URLs. It adds an optional macOS launch
 * script, writes metadata.properties from the exported config keys, and picks a logo before
 * rendering one or more download pages. The shared params object starts without downloads or logo,
 * and build() fills those in through copy(). A non-Apache site always renders English only; an
 * Apache site renders its configured languages.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.DownloadPageParams.Download
import hydraulic.conveyor.tasks.linux.AptRepositoryTask
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.conveyor.tasks.win.AppInstallerTask
import hydraulic.conveyor.tasks.win.appInstallerFileURL
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTask.Unavailable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.grabbag.xxhash64
import java.net.URI
import java.util.Properties
import kotlin.io.path.bufferedWriter
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

@SiteScope
class SiteTask(
    private val build: ConveyorBuild,
    val appConfig: AppConfig,
    conveyorBuild: ConveyorBuild
) : CachedTreeTask(build, 4) {
    /**
     * Created only when site inputs are configured; null means nothing is copied and the built-in
     * page template is used.
     */
    private val siteInputs: SiteInputsTask? = if (appConfig.site.inputs.isNotEmpty()) SiteInputsTask() else null
    private val siteIcons = FetchIconsTask(build, appConfig, "site")

    @OptionalDependency
    private var windowsZipTask: WindowsZipTask? =
        conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, WindowsZipTask::class)

    @OptionalDependency
    private var linuxTarballTask: LinuxTarballTask? =
        conveyorBuild.objectForMachine(Machine.LINUX_AMD64, LinuxTarballTask::class)

    @OptionalDependency
    private var aptTask: AptRepositoryTask? =
        conveyorBuild.objectForMachine(Machine.LINUX_AMD64, AptRepositoryTask::class)

    @OptionalDependency
    private var appInstaller: AppInstallerTask? =
        conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, AppInstallerTask::class)

    @OptionalDependency
    private var sparkleIntel: SparkleAppCastTask? =
        conveyorBuild.objectForMachine(Machine.MACOS_AMD64, SparkleAppCastTask::class)

    @OptionalDependency
    private var sparkleArm: SparkleAppCastTask? =
        conveyorBuild.objectForMachine(Machine.MACOS_AARCH64, SparkleAppCastTask::class)

    /**
     * Apache sites can serve several languages through MultiViews, so only they pass the
     * configured list; any other web server gets just "en".
     */
    private val latestVersion: String = appConfig.version
    private val isApache = appConfig.site.webServer == SiteConfig.WebServer.APACHE2
    private val params: DownloadPageParams =
        DownloadPageParams(
            appConfig.displayName,
            latestVersion,
            emptyMap(),
            null,
            0,
            if (isApache) appConfig.site.languages else listOf("en"),
            appConfig.site.baseURL,
            appConfig.site.extraHeaderHTML,
            "${ConveyorApplication.metadata.displayName}: ${ConveyorApplication.metadata.version}"
        )

    /**
     * The parent's reason takes precedence; otherwise an Apple Silicon build without an Intel
     * build is refused.
     */
    override val unavailability: Unavailable? get() =
        super.unavailability ?: if (sparkleArm != null && sparkleIntel == null)
            Unavailable("You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported (and a bad idea anyway).")
        else null

    /**
     * Hashes the bundled download.html (resolved relative to this class's package) with xxhash64
     * and renders it as hex, so editing the template changes cacheKey. The !! throws if the
     * resource is absent.
     */
    private fun getDownloadTemplateFingerprint(): String {
        val path = "download.html"
        val hash = javaClass.getResourceAsStream(path)!!.use { xxhash64(it.readBytes()) }
        return hash.toString(16)
    }

    /**
     * Lists the configuration this task's output depends on; extra header HTML is appended only
     * when non-blank.
     */
    override val cacheKey = """
        Web server: ${appConfig.site.webServer.name}
        Download page params: $params
        Version: ${appConfig.version}
        Icons: ${appConfig.site.icons.joinToString()}
        Export keys: ${appConfig.site.exportKeys.joinToString()}
        Built-in HTML template: ${getDownloadTemplateFingerprint()}
        
        ${if (appConfig.site.extraHeaderHTML.isNotBlank()) "## Extra header HTML\n\n" + appConfig.site.extraHeaderHTML else ""}
    """.trimIndent()

    override fun build(shell: Shell): Unit = with(shell) {
        val site = dir()

        // Link the outputs of the packaging tasks into our site dir
        for (task in listOfNotNull(
            sparkleIntel,
            sparkleArm,
            appInstaller,
            aptTask,
            windowsZipTask,
            linuxTarballTask
        )) {
            // Runs before the early return below, so packaging outputs are published even when no
            // download page is generated.
            hardLink(task.result, site)
        }

        val siteConfig = appConfig.site

        // Without any page languages there is no download page to generate (only Apache sites use the configured ones).
        if (isApache && siteConfig.languages.isEmpty()) return

        // Copied before page generation, so a generated download.html or icon.png overwrites a
        // same-named input file.
        siteInputs?.result?.let { cp(it, ".") }

        // Use the site inputs as the template directory only if they contain a custom download.html.
        val siteInputsDir = if (siteInputs?.result != null) {
            val user = siteInputs?.result
            val customTemplate = user!!.div("download.html")
            if (customTemplate.exists()) user else null
        } else {
            null
        }

        val templateGenerator = DownloadPageGenerator(siteInputsDir)

        val baseURL = siteConfig.baseURL

        // Download URLs are resolved against the site's base URL.
        val downloads = mutableMapOf<String, Download>()
        appInstaller?.let {
            // appInstallerFileURL may already be absolute; URI.resolve returns an absolute
            // reference unchanged, so the base URL is not applied twice.
            putDownload(downloads, baseURL, "appinstaller", appInstallerFileURL(appConfig).toString())
            putDownload(downloads, baseURL, "msix", it.msix.fileName)
            putDownload(downloads, baseURL, "exe", it.exeName)

            // The PowerShell script is only offered for self-signed Windows builds, where the task
            // is expected to have produced it.
            if (appConfig.windows != null && appConfig.windows!!.isSelfSigned) {
                putDownload(downloads, baseURL, "winScript", it.powerShellFile!!)
            }
        }
        windowsZipTask?.let { putDownload(downloads, baseURL, "winzip", it.fileName) }
        aptTask?.let { putDownload(downloads, baseURL, "debian", it.debTask.result.fileName.toString()) }
        linuxTarballTask?.let { putDownload(downloads, baseURL, "tarball", it.fileName) }
        sparkleIntel?.let {
            putDownload(
                downloads, baseURL, "macAmd64",
                it.zipTask.result.fileName.toString()
            )
        }
        sparkleArm?.let {
            putDownload(
                downloads, baseURL, "macAarch64",
                it.zipTask.result.fileName.toString()
            )
        }

        // The launch script is only needed for self-signed Mac builds and only when at least one
        // Mac architecture is built.
        if (appConfig.mac?.isSelfSigned == true && (sparkleIntel != null || sparkleArm != null)) {
            val launch = path("launch.mac")
            copyResourceTo(SiteTask::class.java, "launch.mac.sh", launch)

            // Rewrites the three assignment lines of the bundled script with resolved zip URLs and
            // the display name; a missing architecture gets an empty quoted string, and every
            // other line is kept as is.
            val content = launch.readLines().map { line ->
                when {
                    line.startsWith("mac_amd64_zip_url=") ->
                        if (sparkleIntel != null)
                            "mac_amd64_zip_url=\"${baseURL.resolve(sparkleIntel!!.zipTask.result.fileName.toString())}\""
                        else
                            "mac_amd64_zip_url=\"\""
                    line.startsWith("mac_aarch64_zip_url=") ->
                        if (sparkleArm != null)
                            "mac_aarch64_zip_url=\"${baseURL.resolve(sparkleArm!!.zipTask.result.fileName.toString())}\""
                        else
                            "mac_aarch64_zip_url=\"\""
                    line.startsWith("app_name=") -> "app_name=\"${appConfig.displayName}\""
                    else -> line
                }
            }
            // Joined with plain newlines because the result is a shell script.
            launch.write(content.joinToLines(separator = "\n"))

            putDownload(downloads, baseURL, "macScript", launch.fileName.toString())
        }

        // Written after the optional early return above, so a site with no page languages gets no
        // metadata.properties.
        createRepositoryMetadata()

        var pageParams = params.copy(downloads = downloads)
        // The logo is applied after downloads because copyLogo returns a further copy of the
        // params it receives.
        pageParams = copyLogo(pageParams)

        generateDownloadPage(templateGenerator, pageParams)
    }

    /**
     * Builds metadata.properties from the exported config keys. A key missing from the outer
     * config makes getValue throw, and listing a key twice just replaces its value.
     */
    private fun Shell.createRepositoryMetadata() {
        var metadata = ConfigFactory.empty()
        appConfig.site.exportKeys.forEach {
            metadata = metadata.withValue(it, appConfig.outerConfig.getValue(it))
        }

        val props = Properties()
        metadata.entrySet().forEach {
            val key = it.key
            val value = it.value
            props[key] = when (value.valueType()) {
                ConfigValueType.OBJECT -> unreachable()
                ConfigValueType.LIST -> TODO("Keys containing lists cannot currently be exported to metadata.properties")
                ConfigValueType.NULL -> "null"
                else -> metadata.getString(key)
            }
        }

        val metadataPath = path("metadata.properties")
        metadataPath.bufferedWriter().use { props.store(it, null) }
    }

    private fun Shell.generateDownloadPage(
        gen: DownloadPageGenerator,
        params: DownloadPageParams
    ) {
        // The result map holds one page per language.
        Logger.debug(SiteTaskGenerateDownloadPageClosure(params))
        val pages = gen.generate(params)
        // With exactly one page the language suffix is dropped and a single download.html is
        // written.
        if (pages.size == 1) {
            // Single language site, just output a download.html.
            dir().div("download.html").writeText(pages.entries.single().value)
        } else {
            PrintUtils.printInfo(
                "Generating a multi-lingual site that requires Apache2 MultiViews. \n" +
                    "To render a regular site with just one language, set site.download-page.languages = [ en ]"
            )
            // Multiple pages depend on Apache content negotiation, so this throws
            // IllegalStateException on any other web server.
            check(isApache)
            for ((lang, page) in pages) {
                // A blank language key maps to plain download.html; e.g. keys en, de and fr give
                // download.html.en, download.html.de and download.html.fr.
                val fn = if (lang.isNotBlank()) ".$lang" else ""
                dir().div("download.html" + fn).writeText(page)
            }
            // English is always listed first, followed by the remaining languages in the map's
            // order, e.g. "LanguagePriority en de fr".
            val langPrios = pages.keys.filter { it != "en" }
            val htaccess = """
                    Options MultiViews
                    LanguagePriority en ${langPrios.joinToString(" ")}
                    ForceLanguagePriority Fallback
                    DirectoryIndex download.html
                """.trimIndent() +
                    "\n" +
                    pages.keys.joinToLines(transform = SiteTaskGenerateDownloadPageHtaccessClosure2)
            dir().div(".htaccess").writeText(htaccess)
        }
    }

    /**
     * Returns the params unchanged when there is neither an SVG nor any resolved icon, so the page
     * gets no logo.
     */
    private fun Shell.copyLogo(params: DownloadPageParams): DownloadPageParams {
        val siteIconsDir = siteIcons.result
        Logger.trace(SiteTaskCopyLogoClosure(siteIconsDir))
        var logoParams = params

        // The SVG variant is copied as is.
        val svg = siteIconsDir.div("icon.svg")
        // An SVG scales freely, so it is preferred and reported with the 256 target size.
        if (svg.exists()) {
            cp(svg, ".")
            logoParams = logoParams.copy(logoPath = "icon.svg", logoSize = 256)
        } else {
            val availableIcons = siteIcons.resolved

            if (availableIcons.isNotEmpty()) {
                // Picks the raster icon closest to 256 pixels; its real size is passed on, so a
                // 128-pixel best match is reported as 128.
                val icon = findNearestSize(availableIcons, 256)
                // Skips the copy when the chosen icon already is the site's icon.png, which would
                // otherwise be copied onto itself.
                if (icon.path != dir().div("icon.png"))
                    cp(icon.path, "icon.png")
                logoParams = logoParams.copy(logoPath = "icon.png", logoSize = icon.size)
            }
        }

        return logoParams
    }

    private fun putDownload(
        downloads: MutableMap<String, Download>,
        baseURL: URI,
        key: String,
        fileName: String
    ) {
        // URI.resolve follows RFC 3986, so the base URL needs a trailing slash: a base ending in
        // /app/ gives /app/name, while one ending in /app gives /name.
        val downloadURL = baseURL.resolve(fileName)
        downloads[key] = Download(downloadURL.toString())
    }

    /**
     * Imports the files named by the site input definitions into its own tree, whose result
     * build() copies into the site.
     */
    inner class SiteInputsTask : AbstractLayoutTreeTask(build, 1) {
        override fun calculateImports() {
            // Cleared before importing so that input definitions which match no files do not fail
            // the task.
            zeroImportsAreAnError = false
            importFromInputDefinitions(appConfig.site.inputs)
        }
    }
}
