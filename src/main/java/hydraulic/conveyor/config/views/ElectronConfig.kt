package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.net.URI

/**
 * Both properties are read from config when an instance is built, not on access.
 */
class ElectronConfig(private val config: Config) {
    // Electron version.
    val version: String? by OptDefaultProvider<Any?, String>(true, config)

    // Base URL for Electron downloads.
    val downloadBaseURL: URI by ReqProvider<Any?, URI>(config)
}
