/*
 * Typed view of the MSIX manifest section, with one delegated property per key. The version is
 * normalised to four numbers and the CPU name is resolved through CPUArchitecture.from.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert

/** The `app.windows.manifests.msix` section. */
class MSIXConfig(obj: Config) {
    val content: String? by obj.opt()
    val displayName: String by obj.req()
    val description: String? by obj.opt()
    val vendor: String? by obj.opt()
    val identityName: String by obj.req()
    val versionQuad: String by obj.reqAndConvert(::toVersionQuad)
    val backgroundColor: String by obj.req()
    val codePage: String by obj.req()
    val minVersion: String by obj.req()
    val maxVersionTested: String by obj.req()
    val languages: Set<String> by obj.req()
    val capabilities: Set<String> by obj.req()
    val extensionsXML: String? by obj.opt()
    val mimeTypes: Config by obj.req()
    /**
     * Unknown names fail with a message, so "arm64" gives AARCH64 but "sparc" is rejected.
     */
    val cpu: CPUArchitecture? by obj.optAndConvert { name: String -> requireNotNull(CPUArchitecture.from(name)) { "Unknown CPU architecture $name" } }
}

/** Turns a version such as `1.2`, `1.2.3.4` or `1.2-beta` into the four numbers MSIX wants. */
private fun toVersionQuad(version: String): String {
    val parts = version.takeWhile { it.isDigit() || it == '.' }.trimEnd('.').split('.')
    require(parts.size <= 4 && parts.all { p -> p.toIntOrNull()?.let { it in 0..65535 } == true }) {
        "'$version' must be up to four dot-separated numbers from 0 to 65535."
    }
    return (parts + List(4 - parts.size) { "0" }).joinToString(".")
}
