/*
 * Gives the Linux package builders their settings by forwarding each property to the app config,
 * the Linux config or the PGP keys on every read, with nothing cached. Every member is an override
 * and so stays open to subclasses. toString folds all of them, plus the machine and the signer's
 * public key, into one text.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import jakarta.inject.Named

/** What the Linux package builders read from the config, with the install locations a subclass may move. */
@LinuxScope
@Named("linux")
open class LinuxConfigAccess(
    private val appConfig: AppConfig,
    override val linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys
) : LinuxPackageContentsBuilder.ConfigAccess {
    /**
     * The machine isn't exposed as a property; it only reaches the toString text, so different
     * machines give different strings.
     */
    override val prefix: String get() = linux.prefix
    override val installPath: String get() = linux.installPath
    override val longFsname get() = appConfig.longFsname
    override val longFsnameDir get() = appConfig.longFsnameDir
    override val vendor get() = appConfig.vendor
    override val version get() = appConfig.version
    override val revision get() = appConfig.revision
    override val http get() = appConfig.http
    override val repoBaseURL get() = appConfig.site.baseURL
    override val compressionLevel get() = linux.compressionLevel
    /**
     * Read through keys on each access. toString embeds its armoured public key, so a changed PGP
     * key changes the string.
     */
    override val pgpSigner get() = keys.signer

    // The cache key of the tasks that build from it.
    override fun toString() = "prefix=$prefix\ninstallPath=$installPath\nmachine=$machine\nlongFsname=$longFsname\n" +
        "longFsnameDir=$longFsnameDir\nvendor=$vendor\nversion=$version\nrevision=$revision\nhttp=$http\n" +
        "repoBaseURL=$repoBaseURL\npgpKey=${pgpSigner.publicKeyText}\nlinux=$linux"
}
