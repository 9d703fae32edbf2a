/*
 * Wraps an Ed25519 key pair, printed as the hex-encoded public key.
 */
package hydraulic.conveyor.config.models

import hydraulic.kotlin.utils.text.toHexString
import java.security.KeyPair

class EdDSASigningKey(keyPair: KeyPair) : CodeSigningKey(keyPair) {
    override fun toString(): String = keyPair.public.encoded.toHexString()
}
