/*
 * Reads an HTTP server section of a Typesafe Config: a required port that must fall in 0..65535,
 * plus optional nginx and apache strings.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.config.ConfigUtilities
import hydraulic.utils.error.UserError

class HTTPServerConfig(private val obj: Config) {
    val port: Int

    init {
        val validate: (Int) -> Unit = { UserError.verify(it in 0..65535, "Port number out of range.") }
        port = ConfigReaders.read<Int>(obj, "port")
            ?: throw ConfigException.Missing(obj.origin(), "port")
        try {
            validate(port)
        } catch (e: Exception) {
            // Validation failures are rethrown as BadValue tied to the port entry's origin, so a
            // value like 70000 is reported at its config location.
            throw ConfigException.BadValue(obj.getValue("port").origin(),
                "port", e.message ?: "port failed validation (${e::class.java.simpleName})", e)
        }
    }

    val nginx: String? = ConfigReaders.read<String>(obj, "nginx")

    val apache: String? = ConfigReaders.read<String>(obj, "apache")

    override fun toString(): String {
        return ConfigUtilities.renderToFlatProperties(obj)
    }
}
