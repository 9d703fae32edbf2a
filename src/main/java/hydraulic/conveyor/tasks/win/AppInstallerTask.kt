/*
 * Produces the Windows App Installer output for an MSIX: an .appinstaller XML file pointing at the
 * site, a hard link to the MSIX, a stub exe and, for self-signed certificates, a PowerShell
 * install script. The XML is rebuilt both for cacheKey and in build, so the key changes whenever
 * the version, identity, publisher, architecture, URLs or update settings change.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.app.powerShellQuoteAndEscape
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.microsoftName
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.net.URI
import java.util.Base64

/**
 * Name and URL both derive from fsname; for example, fsname "myapp" gives "myapp.appinstaller"
 * under the site's packages directory.
 */
fun appInstallerFileName(appConfig: AppConfig) = "${appConfig.fsname}.appinstaller"

fun appInstallerFileURL(appConfig: AppConfig): URI = appConfig.site.packagesDirectoryURL(appInstallerFileName(appConfig))

/**
 * The App Installer file that installs and updates the MSIX from the site, next to the MSIX itself, an installer exe that
 * opens it, and for a self-signed certificate a PowerShell script that trusts the certificate first.
 */
@WindowsScope
class AppInstallerTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val keys: WindowsKeys,
    val msix: WindowsMSIXTask
) : CachedTreeTask(build, 1) {
    val exeName: String get() = "${appConfig.fsname}.exe"

    // This is null unless the certificate is self-signed, and build writes the script only when it
    // is non-null.
    val powerShellFile: String? get() = if (windowsConfig.isSelfSigned) "install.ps1" else null

    private val appInstallerXML: String get() {
        val version = windowsConfig.manifests.msix.versionQuad
        // The UpdateSettings block is left out when there is no updates config.
        // HoursBetweenUpdateChecks appears only when launchCheckFrequency is set; for example, 24
        // gives HoursBetweenUpdateChecks="24".
        val updates = windowsConfig.updates?.let { u ->
            val hours = u.launchCheckFrequency?.let { " HoursBetweenUpdateChecks=\"$it\"" } ?: ""
            """
            |  <UpdateSettings>
            |    <OnLaunch$hours UpdateBlocksActivation="${u.blockStart}" ShowPrompt="${u.prompt}"/>
            |  </UpdateSettings>
            |""".trimMargin()
        } ?: ""
        // The same versionQuad goes on both AppInstaller and MainPackage. String values are
        // attribute-escaped, while the version and architecture are inserted as they are.
        return """
            |<?xml version="1.0" encoding="utf-8"?>
            |<AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Version="$version" Uri="${appInstallerFileURL(appConfig).toString().xmlEscapeForAttribute()}">
            |  <MainPackage Name="${windowsConfig.manifests.msix.identityName.xmlEscapeForAttribute()}" Publisher="${msix.publisher.xmlEscapeForAttribute()}" Version="$version" ProcessorArchitecture="${msix.cpu.microsoftName}" Uri="${appConfig.site.packagesDirectoryURL(msix.fileName).toString().xmlEscapeForAttribute()}"/>
            |$updates</AppInstaller>
            |""".trimMargin()
    }

    // The key holds the full XML plus the exe and script names, so switching self-signing changes
    // it ("Script: null" versus "Script: install.ps1").
    override val cacheKey: String get() = "App Installer\n\n$appInstallerXML\nInstaller: $exeName\nScript: $powerShellFile"

    override fun build(shell: Shell) {
        shell.write(appInstallerFileName(appConfig), appInstallerXML)
        shell.hardLink(msix.pathToGet)
        msix.writeMSIXStub(shell.path(exeName))
        powerShellFile?.let { shell.write(it, powerShellScript()) }
    }

    // Trusts the self-signed certificate (asking for admin rights), then hands the App Installer file to Windows.
    private fun powerShellScript(): String {
        // A signing key with at least one certificate is required here, or !! and first() throw.
        // The first certificate's encoded bytes are embedded as Base64.
        val cert = Base64.getEncoder().encodeToString(keys.signingKey!!.certificates.first().encoded)
        val uri = "ms-appinstaller:?source=${appInstallerFileURL(appConfig)}".powerShellQuoteAndEscape()
        val name = appConfig.displayName.powerShellQuoteAndEscape()
        return """
            |# Installs $name, first trusting its publisher's self-signed certificate.
            |${'$'}ErrorActionPreference = "Stop"
            |${'$'}cer = Join-Path ${'$'}env:TEMP "${appConfig.fsname}.cer"
            |[System.IO.File]::WriteAllBytes(${'$'}cer, [System.Convert]::FromBase64String("$cert"))
            |Write-Host "Trusting the certificate of $name (Windows asks for permission)"
            |Start-Process powershell -Verb RunAs -Wait -ArgumentList "-NoProfile", "-Command", "Import-Certificate -FilePath '${'$'}cer' -CertStoreLocation Cert:\LocalMachine\TrustedPeople"
            |Start-Process "$uri"
            |""".trimMargin()
    }
}
