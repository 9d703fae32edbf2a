/*
 * Builds the text of an MSIX appxmanifest.xml from the Windows manifest config, the signing
 * certificate's distinguished name and a list of launchers. render calls renderUnvalidated and
 * then runs validateMSIXManifest on the result when config.validate is set. renderUnvalidated
 * builds separate fragments: resources, capabilities, namespace declarations, extensions, and one
 * Application element per launcher. It then fills them into a package template with String.format.
 * Set startOnLogin before calling render, or the startup task is left out.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import java.nio.file.Path
import javax.security.auth.x500.X500Principal

/**
 * Renders an appxmanifest.xml file from the build config.
 */
class MSIXManifestRenderer(val config: WindowsConfig.Manifests) {
    private val msixConfig = config.msix

    /**
     * Launchers sort by exeName alone, so toSortedSet in renderUnvalidated keeps only the first of
     * two launchers with the same exeName.
     */
    class Launcher(val exeName: String, val gui: Boolean): Comparable<Launcher> {
        /**
         * String.compareTo is case-sensitive, so "Zed.exe" sorts before "app.exe".
         */
        override fun compareTo(other: Launcher) = exeName.compareTo(other.exeName)
    }

    // Whether to add a startup task extension to the GUI application.
    var startOnLogin = false

    /**
     * Render the manifest to XML text, and validate it if validation is enabled in the config.
     * @param x500Principal distinguished name of the signing X.509 cert
     * @param launchers list of launchers to generate entries for, exactly one of which must be a GUI launcher
     */
    fun render(x500Principal: X500Principal, launchers: List<Launcher>): String {
        val rendered = renderUnvalidated(x500Principal, launchers)
        // A raw content override returned by renderUnvalidated is validated here too.
        if (config.validate)
            validateMSIXManifest(rendered)
        return rendered
    }

    /** Render the manifest to XML. */
    private fun renderUnvalidated(x500Principal: X500Principal, launchers: List<Launcher>): String {
        // These launcher checks run before the raw override is returned. Even with custom content,
        // the list must be non-empty and have exactly one GUI launcher, or single throws.
        require(launchers.isNotEmpty())
        val pickedLauncher = launchers.single { it.gui }

        // If there is a raw manifest override then use it and do no further processing on it at all.
        msixConfig.content?.let { return it }

        // Languages are sorted so the output stays the same from one build to the next. "en-US"
        // becomes `    <Resource Language="en-US" />`, and trimEnd drops the final line break
        // because the template supplies its own.
        val resources = msixConfig.languages.sorted().map { """    <Resource Language="$it" />""" }
            .joinToLines().trimEnd()
        // A prefix before ':' becomes the element's namespace. "rescap:runFullTrust" gives
        // `<rescap:Capability Name="runFullTrust" />`, while "internetClient" gives `<Capability
        // Name="internetClient" />`.
        val capabilities = msixConfig.capabilities.sorted()
            .map {
                "    <${if (':' in it) it.substringBefore(':') + ":" else ""}Capability Name=\"${it.substringAfter(':')}\" />"
            }
            .joinToLines().trimEnd()

        // mapOf keeps insertion order, so the xmlns declarations appear in the Package tag in
        // exactly this order.
        val namespacePrefixes = mapOf(
            // Ordered by prefix.
            "com"                to "http://schemas.microsoft.com/appx/manifest/com/windows10",
            "com2"               to "http://schemas.microsoft.com/appx/manifest/com/windows10/2",
            "desktop"            to "http://schemas.microsoft.com/appx/manifest/desktop/windows10",
            "desktop2"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/2",
            "desktop3"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/3",
            "desktop4"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/4",
            "desktop5"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/5",
            "desktop6"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/6",
            "desktop7"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/7",
            "desktop8"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/8",
            "desktop9"           to "http://schemas.microsoft.com/appx/manifest/desktop/windows10/9",
            "f2"                 to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/2",
            "rescap"             to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities",
            "rescap2"            to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/2",
            "rescap3"            to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/3",
            "rescap4"            to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/4",
            "rescap6"            to "http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities/6",
            "uap"                to "http://schemas.microsoft.com/appx/manifest/uap/windows10",
            "uap2"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/2",
            "uap3"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/3",
            "uap4"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/4",
            "uap5"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/5",
            "uap6"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/6",
            "uap7"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/7",
            "uap8"               to "http://schemas.microsoft.com/appx/manifest/uap/windows10/8",
            "virtualization"     to "http://schemas.microsoft.com/appx/manifest/virtualization/windows10"
        )
        val apiPrefixes = namespacePrefixes.map { (prefix, url) -> "xmlns:$prefix=\"$url\"" }.joinToString(" ")

        // Escaped once here and reused unchanged in the startup task, VisualElements and
        // <DisplayName>. renderApplication relies on this and does not escape again.
        var displayName = msixConfig.displayName.xmlEscapeForAttribute()
        var description = msixConfig.description?.xmlEscapeForAttribute()
        // With no description this is empty, which leaves a blank line in <Properties>.
        val descrTag = description?.let { "<Description>$it</Description>" } ?: ""
        // With no CPU configured, the package is declared architecture-neutral.
        val processorArchitecture = msixConfig.cpu?.microsoftName ?: "neutral"

        // Only the exact string "UTF-8" emits the element. Any other value, including "utf-8",
        // leaves uap7:Properties empty.
        var activeCodePage = if (msixConfig.codePage == "UTF-8") "<uap8:ActiveCodePage>${msixConfig.codePage}</uap8:ActiveCodePage>" else ""

        // The startup task points at the single GUI launcher. TaskId is derived from the identity
        // name, for example "App" gives "App.StartupTask". The trailing "\n" makes any user
        // extension XML start on its own line.
        val startOnLoginExt = if (startOnLogin) """
                <desktop:Extension Category="windows.startupTask" Executable="${pickedLauncher.exeName}" EntryPoint="Windows.FullTrustApplication">
                  <desktop:StartupTask TaskId="${msixConfig.identityName}.StartupTask" Enabled="true" DisplayName="$displayName" />
                </desktop:Extension>
            """.trimIndent() + "\n" else ""
        // trimIndent removes the user's common indentation, so the re-indent below starts from a
        // flush-left block.
        val userManifestExt = msixConfig.extensionsXML?.trimIndent() ?: ""
        // Every line gets eight spaces to sit inside <Extensions>. trimEnd removes trailing
        // whitespace left after the last line.
        var extensions = (startOnLoginExt + userManifestExt)
            .splitToLineSequence()
            .map { "        $it" }
            .joinToLines() // align everything to the current indent
            .trimEnd()

        // The nested renderApplication reads and increments this counter, so application IDs
        // depend on call order, which is the sorted launcher order.
        var appCount = 1

        fun renderApplication(
            config: MSIXConfig,
            imageDisplayName: String,
            imageDescription: String?,
            activeCodePage: String,
            imageExe: String,
            startOnLoginExt: String,
            gui: Boolean
        ): String {
            // The alias is the bare file name in lower case, whichever slash is used. For example,
            // "bin\\Tool.EXE" gives "tool.exe".
            val alias = imageExe.substringAfterLast('/').substringAfterLast('\\').lowercase()

            // The first application uses the identity name as its ID, later ones get a numbered suffix.
            //
            // Note that imageDisplayName and imageDescription will already have been escaped for us by the caller.
            var appId: String
            // The counter is incremented after use, so the first call gets the plain identityName.
            // The second call sees appCount 2 and gets "<identityName>.App2". The GUI launcher is
            // not necessarily first.
            if (appCount > 1) {
                appId = "${config.identityName}.App${appCount}"
            } else {
                appId = config.identityName
            }

            appCount++

            if (gui) {
                // The GUI application is listed in the app list ("default"). It is the only one
                // that receives the extensions block, as the caller passes it "" otherwise.
                val listingDescription = imageDescription ?: "Application"
                //language=XML
                return """
                    |    <Application Id="$appId" EntryPoint="Windows.FullTrustApplication" Executable="$imageExe">
                    |      <uap:VisualElements AppListEntry="default" DisplayName="$imageDisplayName" Description="$listingDescription" BackgroundColor="${config.backgroundColor}" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>$activeCodePage</uap7:Properties>
                    |      <Extensions>
                    |$startOnLoginExt
                    |      </Extensions>
                    |    </Application>            
                    """.trimMargin()
            } else {
                // Non-GUI launchers are hidden from the app list and reachable through the
                // execution alias. Their display name gets the file name appended, for example "My
                // App (tool.exe)".
                val listingDescription = imageDescription ?: "Application"
                //language=XML
                return """
                    |    <Application Id="$appId" EntryPoint="Windows.FullTrustApplication" Executable="$imageExe">
                    |      <uap:VisualElements AppListEntry="none" DisplayName="$imageDisplayName (${ Path.of(imageExe).fileName})" Description="$listingDescription" BackgroundColor="${config.backgroundColor}" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>$activeCodePage</uap7:Properties>
                    |      <Extensions>
                    |        <uap3:Extension Category="windows.appExecutionAlias" Executable="$imageExe" EntryPoint="Windows.FullTrustApplication">
                    |          <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="$alias"/></uap3:AppExecutionAlias>
                    |        </uap3:Extension>
                    |      </Extensions>
                    |    </Application>
                    """.trimMargin()
            }
        }

        // Each Application element is followed by '\n' to sit on its own lines in the template's
        // Applications slot.
        val applications = buildString {
            for (launcher in launchers.toSortedSet()) {
                append(renderApplication(
                    msixConfig, displayName, description, activeCodePage, launcher.exeName,
                    if (launcher.gui) extensions else "", launcher.gui
                )).append('\n')
            }
        }

        // Construct a X.500 distinguished name matching the naming scheme Windows uses.
        val publisher = WindowsMSIXTask.formatX500NameForWindows(x500Principal).xmlEscapeForAttribute()

        //language=XML
        val rendered = """
                <?xml version="1.0" encoding="utf-8"?>
                <Package IgnorableNamespaces="rescap6 uap7 uap8" xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" %s>
                  <Identity Name="${msixConfig.identityName}" Version="${msixConfig.versionQuad}" 
                            Publisher="%s" ProcessorArchitecture="$processorArchitecture" />
                  <Properties>
                    <DisplayName>%s</DisplayName>
                    <PublisherDisplayName>%s</PublisherDisplayName>
                    %s
                    <Logo>ConveyorMsixResources/StoreLogo.png</Logo>
                  </Properties>
                  <Resources>
                %s
                  </Resources>
                  <Applications>
                %s
                  </Applications>
                  <Capabilities>
                %s
                  </Capabilities>
                  <Dependencies>
                    <TargetDeviceFamily Name="Windows.Desktop" MinVersion="${msixConfig.minVersion}" MaxVersionTested="${msixConfig.maxVersionTested}" />
                  </Dependencies>
                </Package>
            """.trimIndent()
        // Convert from Kotlin style newlines to DOS style newlines.
        return rendered.format(apiPrefixes, publisher, displayName, (msixConfig.vendor ?: "Self published").xmlEscapeForAttribute(), descrTag, resources, applications, capabilities).splitToLineSequence().joinToString("\r\n")
    }
}
