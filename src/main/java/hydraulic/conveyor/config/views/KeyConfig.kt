/*
 * Exposes a signing key and a certificate, both as strings and as paths.
 */
package hydraulic.conveyor.config.views

import java.nio.file.Path

interface KeyConfig {

    val signingKey: String

    val certificate: String

    val isSelfSigned: Boolean
        get() {
            // The prefix test is case-sensitive: "self signed by X" gives true, while "Self-signed
            // by X" gives false.
            return certificate.startsWith("self-signed by ") ||
                certificate.startsWith("self signed by ")
        }

    val certificateAsPath: Path

    val signingKeyAsPath: Path
}
