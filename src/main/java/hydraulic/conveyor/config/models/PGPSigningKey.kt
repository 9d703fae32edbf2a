package hydraulic.conveyor.config.models

import hydraulic.cryptography.PGPClearSigner

import java.security.KeyPair
import java.time.OffsetDateTime

/**
 * Represents a binding between a key pair and a creation date, as needed to produce PGP signatures.
 */
class PGPSigningKey(
        keyPair: KeyPair,
        val creationDate: OffsetDateTime
) : CodeSigningKey(keyPair) {

    /**
     * Creates a new PGP clear signer for the given [email] address.
     */
    fun signer(email: String) = PGPClearSigner(keyPair, creationDate.toInstant(), email)

}
