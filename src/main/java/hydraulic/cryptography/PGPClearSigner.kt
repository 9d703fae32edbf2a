/*
 * Wraps an EC key pair as an OpenPGP secret key with a self-certified user ID, and uses it to
 * produce ASCII-armoured public keys and clear-signed text. Every signature, the
 * self-certification included, goes through DeterministicSignerBuilder. Every subpacket set built
 * by subpackets() carries the fixed creation time and the issuer fingerprint. clearSign feeds
 * canonicalised lines to the signature generator while writing the original lines into the
 * clear-text section of the same armoured stream, then appends the signature packet.
 */
package hydraulic.cryptography

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.io.DigestOutputStream
import org.bouncycastle.crypto.io.SignerOutputStream
import org.bouncycastle.crypto.signers.DSADigestSigner
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.PGPContentSigner
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyConverter
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.bouncycastle.util.io.TeeOutputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.KeyPair
import java.time.Instant
import java.util.Date

/**
 * An OpenPGP key for an EC [keyPair], certified for [email], that clear-signs text (as apt's InRelease files are).
 * Its output depends only on its inputs: signatures carry the key's creation time and use deterministic ECDSA (RFC 6979).
 */
class PGPClearSigner(keyPair: KeyPair, creationTime: Instant, email: String) {
    private val time = Date.from(creationTime)
    /**
     * The creation time is part of an OpenPGP key's fingerprint, so the same key pair and time
     * always give the same key ID.
     */
    private val pgpKeyPair = JcaPGPKeyPair(PublicKeyAlgorithmTags.ECDSA, keyPair, time)
    /**
     * The null encryptor leaves the secret key unprotected; the hashed subpackets allow certifying
     * other keys and signing data.
     */
    private val secretKey = PGPSecretKey(
        PGPSignature.POSITIVE_CERTIFICATION, pgpKeyPair, email,
        subpackets { setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA) }, null, DeterministicSignerBuilder, null
    )

    val publicKeyText: String get() = armoured { secretKey.publicKey.encode(it) }

    /** An OpenPGP secret key packet (unprotected) with its user ID and certification, as `gpg --import` reads. */
    val privateKeyBytes: ByteArray get() = secretKey.encoded

    fun clearSign(text: String): String {
        val generator = PGPSignatureGenerator(DeterministicSignerBuilder, secretKey.publicKey)
        // Canonical-text mode matches the CRLF line endings fed to the generator below.
        generator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpKeyPair.privateKey)
        generator.setHashedSubpackets(subpackets { })
        // RFC 4880 §7.1: trailing white space and the final line ending aren't signed, line endings are signed as CRLF.
        val lines = text.removeSuffix("\n").split("\n").map { it.removeSuffix("\r") }
        return armoured { out ->
            out.beginClearText(HashAlgorithmTags.SHA256)
            lines.forEachIndexed { i, line ->
                generator.update(((if (i > 0) "\r\n" else "") + line.trimEnd(' ', '\t')).toByteArray())
                out.write("$line\n".toByteArray())
            }
            out.endClearText()
            // The packet is written after endClearText, so the armoured stream wraps it in the
            // signature block.
            generator.generate().encode(BCPGOutputStream(out))
        }
    }

    private fun subpackets(block: PGPSignatureSubpacketGenerator.() -> Unit) = PGPSignatureSubpacketGenerator().apply {
        // Uses the key's creation time rather than the current time, so repeated runs on the same
        // input produce identical signatures.
        setSignatureCreationTime(false, time)
        setIssuerFingerprint(false, pgpKeyPair.publicKey)
        block()
    }.generate()

    private fun armoured(write: (ArmoredOutputStream) -> Unit): String {
        val bytes = ByteArrayOutputStream()
        // Dropping the Version header keeps library version text out of the output.
        ArmoredOutputStream(bytes).apply { setHeader(ArmoredOutputStream.VERSION_HDR, null) }.use(write)
        return bytes.toString(Charsets.UTF_8)
    }

    private object DeterministicSignerBuilder : PGPContentSignerBuilder {
        override fun build(signatureType: Int, privateKey: PGPPrivateKey): PGPContentSigner {
            // HMacDSAKCalculator derives the ECDSA nonce from the key and the message hash, so the
            // same input always yields the same signature.
            val signer = DSADigestSigner(ECDSASigner(HMacDSAKCalculator(SHA256Digest())), SHA256Digest())
            signer.init(true, BcPGPKeyConverter().getPrivateKey(privateKey))
            val digest = SHA256Digest()
            return object : PGPContentSigner {
                // The tee feeds each byte both to the signer and to a separate SHA-256, so
                // getDigest can return the hash the signature generator asks for.
                override fun getOutputStream(): OutputStream = TeeOutputStream(SignerOutputStream(signer), DigestOutputStream(digest))
                override fun getSignature(): ByteArray = signer.generateSignature()
                // doFinal resets the digest, so each signer object reports its digest only once.
                override fun getDigest(): ByteArray = ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
                override fun getType() = signatureType
                override fun getHashAlgorithm() = HashAlgorithmTags.SHA256
                override fun getKeyAlgorithm() = PublicKeyAlgorithmTags.ECDSA
                override fun getKeyID() = privateKey.keyID
            }
        }
    }
}
