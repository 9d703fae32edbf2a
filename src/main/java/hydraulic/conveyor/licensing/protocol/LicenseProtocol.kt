/*
 * Protobuf-serialisable messages for licence checks. A request names a usage domain with evidence
 * and a timestamp, and an authorization grants a domain until an expiry. SignedData wraps bytes
 * with a signature, which checkPublicKeyIsIn verifies against a set of known keys. Instants travel
 * as epoch milliseconds through InstantSerializer, which applies to the whole file.
 */
@file:UseSerializers(InstantSerializer::class)

package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.protobuf.ProtoBuf
import java.security.PublicKey
import java.security.Signature
import java.time.Instant

val licenseProtobufs = ProtoBuf

/** What a licence covers, e.g. the site a build publishes to. */
@Serializable
data class UsageDomain(val name: String) {
    override fun toString() = name
}

/**
 * Sealed, so polymorphic serialisation knows its subclasses at compile time.
 */
@Serializable
sealed class Evidence

@Serializable
class ConveyorEvidence(val evidence: Map<String, String>) : Evidence()

@Serializable
class AuthorizationRequest(val domain: UsageDomain, val evidence: Evidence, val timestamp: Instant)

@Serializable
class Authorization(
    val expiresAt: Instant,
    val forDomain: UsageDomain,
    val firstTimeMessage: String? = null,
    val everyTimeMessage: String? = null
)

/** [bytes] signed by the key whose X.509 encoding is [signerKey]. */
@Serializable
class SignedData(val bytes: ByteArray, val signature: ByteArray, val signerKey: ByteArray) {
    fun checkPublicKeyIsIn(keys: Set<PublicKey>): SignedData {
        // The signer is found by comparing X.509 encodings byte for byte; only then is the
        // signature checked with that key's algorithm.
        val key = keys.firstOrNull { it.encoded.contentEquals(signerKey) }
            ?: throw SecurityException("Signed by an unknown key")
        val verifier = Signature.getInstance(key.algorithm).apply { initVerify(key); update(bytes) }
        if (!verifier.verify(signature)) throw SecurityException("Bad signature")
        return this
    }
}

object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.LONG)
    /**
     * Precision below a millisecond is lost, because an Instant round-trips truncated to whole
     * milliseconds.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.toEpochMilli())
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochMilli(decoder.decodeLong())
}
