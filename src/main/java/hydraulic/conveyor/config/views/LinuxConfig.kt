/*
 * Reads the Linux section of a config into typed properties and renders parts of it as Debian
 * control text, service INI files and a desktop entry. Signing is fixed as self-signed. The
 * certificate and key-path accessors throw, so callers must check isSelfSigned before using them.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.ConfigUtilities
import hydraulic.config.opt
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import java.nio.file.Path

class LinuxConfig(private val obj: Config) : KeyConfig {
    val prefix: String by obj.req()
    val installPath: String by obj.req()
    val confDir: String? by obj.opt()
    val symlinks: Map<String, String> by obj.reqAndConvert(SymlinksParser)
    val compressionLevel: AppConfig.CompressionLevel by obj.req()
    val contactEmail: String by obj.req()
    val ignoreDanglingDependencies: Set<String> by obj.req()

    class AppStream(obj: Config) {
        val fileName: String by obj.req()
        val content: String by obj.req()
    }
    val appstream: AppStream by obj.req()

    /**
     * Each child key of the services object becomes its own INI file named "<key>.service", built
     * with the Unit and Service section names. For example, key "app" yields "app.service".
     */
    val services: List<ConfigAsINIFile> by obj.reqAndConvert { conf: ConfigObject ->
        conf.keys.map { key ->
            val sub = conf.toConfig().getConfig(key)
            ConfigAsINIFile(
                sub, listOf("Unit", "Service"),
                "Try adding: include \"/stdlib/linux/service.conf\"",
                true, "$key.service")
        }
    }
    val desktopFile: ConfigAsINIFile by obj.reqAndConvert { it: Config ->
        ConfigAsINIFile(it, listOf("Desktop Entry"), null, false, null)
    }

    /**
     * This is the fixed string "derived", not key material.
     */
    override val signingKey: String = "derived"

    override val certificate: String
        get() = throw IllegalStateException("Linux packages are always self signed.")

    override val isSelfSigned: Boolean get() = true

    override val certificateAsPath: Path
        get() = throw IllegalStateException("Linux packages are always self signed.")

    override val signingKeyAsPath: Path
        get() = throw IllegalStateException("Linux packages are always self signed.")

    /**
     * Entries under debian.control override the defaults, except Depends, which is appended to the
     * default value. For example, a default "libc6" plus a configured "curl" gives "libc6, curl".
     * The output is "Key: value" lines sorted by key, with values trimmed and a trailing newline.
     */
    fun debianControlFile(defaults: Map<String, String>): String {
        val configObject = obj.getObject("debian.control")
        return defaults.toMutableMap().apply {
            putAll(configObject.entries.associate { entry ->
                entry.key to if (entry.key == "Depends")
                    listOfNotNull(defaults["Depends"], obj.getString("debian.control.${entry.key}")).joinToString(", ")
                else
                    obj.getString("debian.control.${entry.key}")
            })
        }
            .also {
                // A multi-line Description field needs dot on its own line to be correctly read.
                if (it.containsKey("Description"))
                    // For example, "A\n\nB" becomes "A\n.\nB".
                    it["Description"] = it["Description"]!!.replace("\n\n", "\n.\n")
            }
            .entries.sortedBy { it.key }
            .joinToString(separator = "\n") { "${it.key}: ${it.value.trim()}" }
            .let { it + "\n" }
    }

    /**
     * Returns null when debian.<name> is absent, so missing scripts are not an error.
     */
    fun debianPackageScript(name: String): String? =
        if (obj.hasPath("debian.$name")) obj.getString("debian.$name") else null

    override fun toString() = ConfigUtilities.renderToFlatProperties(obj)
}
