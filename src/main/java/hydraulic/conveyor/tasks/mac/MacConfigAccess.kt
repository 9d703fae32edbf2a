/*
 * Collects what the Mac app task needs from the app config, the Mac config and MacKeys. Each
 * getter is evaluated on every read, and toString renders most of them into one string. Reading
 * toString can load the code signing key, when signing is requested, and derives the Sparkle key.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
import java.net.URI

/** What the Mac app task reads from the config. */
@MacScope
class MacConfigAccess(val appConfig: AppConfig, private val macConfig: MacConfig, private val keys: MacKeys) {
    val signingRequested: Boolean get() = macConfig.sign
    /**
     * Checks only that a key file exists, or that the config is self-signed; no key is loaded.
     */
    val signingAvailable: Boolean get() = keys.canNotarizeQuick || macConfig.isSelfSigned
    val baseURL: URI get() = appConfig.site.baseURL
    val sparkleOptions: ConfigObject get() = macConfig.sparkleOptions
    /**
     * Unlike the other values, the per-CPU appcast URL isn't part of toString.
     */
    fun sparkleURL(cpu: CPUArchitecture): String = appConfig.site.appcastURL(cpu).toString()
    val displayName: String get() = appConfig.displayName
    /**
     * Example: displayName "Foo" gives "Foo.app".
     */
    val appFolderName: String get() = "$displayName.app"
    val rdnsName: String get() = appConfig.rdnsName
    val updateMode: String get() = macConfig.updates
    val injectSparkleLoader: Boolean get() = macConfig.injectSparkleLoader
    val infoPlist: ConfigObject get() = macConfig.infoPlist
    /**
     * In toString, the signing key summary appears only when signing is requested, and otherwise
     * prints as null. A key that failed to load also prints null.
     */
    val entitlementsPList: ConfigObject get() = macConfig.entitlementsPlist

    // The Mac app's cache key.
    override fun toString() = "displayName=$displayName\nrdnsName=$rdnsName\nbaseURL=$baseURL\nsign=$signingRequested\n" +
        "updates=$updateMode\ninjectSparkleLoader=$injectSparkleLoader\ninfoPlist=${infoPlist.render()}\n" +
        "entitlements=${entitlementsPList.render()}\nsparkleOptions=${sparkleOptions.render()}\n" +
        "signingKey=${if (signingRequested) keys.codeSigningKey?.summarize() else null}\nsparkleKey=${keys.sparklePublicKeyAsString}"
}
