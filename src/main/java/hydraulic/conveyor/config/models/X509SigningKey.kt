package hydraulic.conveyor.config.models

import hydraulic.factory.builds.Summarizable

import java.security.KeyPair
import java.security.cert.X509Certificate

/**
 * Represents the binding between a key pair and its X.509 certificates.
 */
class X509SigningKey(
        keyPair: KeyPair,
        val certificates: List<X509Certificate>,
        val certificatesFingerprint: String
) : CodeSigningKey(keyPair), Summarizable {
    /**
     * The summary shows only the fingerprint, not the certificates themselves.
     */
    override fun summarize(): String {
        return "Fingerprint of certificates file: $certificatesFingerprint"
    }
}
