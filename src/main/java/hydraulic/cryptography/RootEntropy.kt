/*
 * Turns a 32-byte secret into deterministic key pairs and converts it to and from its text form.
 * parse reads hex or BIP39 words, decrypting with a scrypt-stretched passphrase when a 4-byte tag
 * follows the secret, and toWords writes the words back. deriveKeyPairFromRoot seeds a SHAKE256
 * stream from an HMAC of the secret and the key spec, then feeds that stream to BouncyCastle
 * generators.
 */
package hydraulic.cryptography

import hydraulic.utils.error.UserError
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECNamedDomainParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.web3j.crypto.MnemonicUtils
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A 256-bit secret and its creation date, from which all signing keys are deterministically derived. Its text form is
 * `<secret>/<ISO date>`, where the secret is either 64 hex digits or BIP39 English words. With a passphrase the words
 * hold the secret encrypted under a key stretched from it (plus a tag to detect a wrong passphrase), so changing the
 * passphrase changes no derived key.
 */
class RootEntropy private constructor(private val entropy: ByteArray, val creationDate: OffsetDateTime) {
    /**
     * All three values are hashed into the seed, so changing any of them yields an unrelated key.
     */
    interface DeterministicKeySpec {
        /**
         * Used as RSA modulus bits and as the P-curve number for EC; for Ed25519 it only affects
         * the seed.
         */
        val keySize: Int
        val algorithm: String
        val keyName: String
    }

    fun toWords(passphrase: String?, salt: String): String {
        val bytes = if (passphrase == null) entropy else {
            val k = stretch(passphrase, salt, creationDate)
            // The 64-byte stretch splits in two: the first 32 bytes mask the secret and the last
            // 32 key the HMAC, whose first 4 bytes become the tag, giving 36 bytes and 27 words.
            xor(entropy, k) + hmac(k.copyOfRange(SIZE, 2 * SIZE), entropy).copyOf(TAG_SIZE)
        }
        return "${encodeWords(bytes)}/$creationDate"
    }

    /**
     * The same secret and spec always give the same pair, because every random byte the generator
     * reads comes from the seeded stream.
     */
    fun deriveKeyPairFromRoot(spec: DeterministicKeySpec): KeyPair {
        val rnd = DeterministicRandom(hmac(entropy, "${spec.algorithm}/${spec.keySize}/${spec.keyName}".toByteArray()))
        val pair: AsymmetricCipherKeyPair = when (spec.algorithm) {
            "RSA" -> RSAKeyPairGenerator().apply {
                // Public exponent 65537 and a certainty of 112 for the prime tests.
                init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), rnd, spec.keySize, 112))
            }.generateKeyPair()
            "EC" -> ECKeyPairGenerator().apply {
                // A keySize of 256 resolves the curve name P-256; a size with no named curve fails
                // here.
                val curve = ECNamedCurveTable.getOID("P-${spec.keySize}")
                init(ECKeyGenerationParameters(ECNamedDomainParameters(curve, ECNamedCurveTable.getByOID(curve)), rnd))
            }.generateKeyPair()
            "Ed25519" -> Ed25519PrivateKeyParameters(rnd).let { AsymmetricCipherKeyPair(it.generatePublicKey(), it) }
            else -> error("Unsupported algorithm ${spec.algorithm}")
        }
        // Turned into JDK keys, so they compare equal to the keys in certificates.
        val factory = KeyFactory.getInstance(spec.algorithm)
        return KeyPair(
            factory.generatePublic(X509EncodedKeySpec(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.public).encoded)),
            factory.generatePrivate(PKCS8EncodedKeySpec(PrivateKeyInfoFactory.createPrivateKeyInfo(pair.private).encoded))
        )
    }

    override fun toString() = "RootEntropy(created $creationDate)"

    // An endless SHAKE256 stream, so the key generators draw the same numbers on every run.
    private class DeterministicRandom(seed: ByteArray) : SecureRandom() {
        private val xof = SHAKEDigest(256).apply { update(seed, 0, seed.size) }
        override fun nextBytes(bytes: ByteArray) {
            xof.doOutput(bytes, 0, bytes.size)
        }
    }

    companion object {
        private const val SIZE = 32
        private const val TAG_SIZE = 4
        /**
         * Loaded on first use, so the list is read only when words are encoded or decoded.
         */
        private val words: List<String> by lazy { MnemonicUtils.getWords() }

        /**
         * The date is kept to whole seconds, and it also salts the passphrase stretch.
         */
        fun create(): RootEntropy =
            RootEntropy(ByteArray(SIZE).also { SecureRandom().nextBytes(it) }, OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS))

        /**
         * Tries 64 hex digits first, then words; 32 decoded bytes are a plain secret, 36 are an
         * encrypted secret plus its tag, and any other size is rejected.
         */
        fun parse(text: String, passphrase: String?, salt: String): RootEntropy {
            // Splitting at the last slash keeps the date whole; text with no slash fails the date
            // parse.
            val secret = text.substringBeforeLast('/').trim()
            val date = try {
                OffsetDateTime.parse(text.substringAfterLast('/').trim())
            } catch (e: DateTimeParseException) {
                throw UserError("The signing key should end with /<creation date>, an ISO date and time with its offset.")
            }
            if (secret.length == SIZE * 2 && secret.all { it in "0123456789abcdefABCDEF" })
                return RootEntropy(secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), date)
            val bytes = decodeWords(secret)
            if (bytes.size == SIZE)
                return RootEntropy(bytes, date)
            if (bytes.size != SIZE + TAG_SIZE)
                throw UserError("The signing key has the wrong number of words.")
            if (passphrase == null)
                throw CryptographicFiles.PasswordRequiredException("The signing key is encrypted, so a passphrase is required.")
            val k = stretch(passphrase, salt, date)
            val entropy = xor(bytes.copyOf(SIZE), k)
            // Recomputes the tag over the unmasked secret with a constant-time compare, so a wrong
            // passphrase fails here instead of yielding different keys.
            UserError.verify(
                MessageDigest.isEqual(hmac(k.copyOfRange(SIZE, 2 * SIZE), entropy).copyOf(TAG_SIZE), bytes.copyOfRange(SIZE, bytes.size)),
                "The passphrase for the signing key is wrong."
            )
            return RootEntropy(entropy, date)
        }

        /**
         * scrypt with N = 32768, r = 8, p = 1 and 64 bytes of output; salting with the date gives
         * secrets that share a passphrase different masks.
         */
        private fun stretch(passphrase: String, salt: String, date: OffsetDateTime): ByteArray =
            SCrypt.generate(passphrase.toByteArray(), "$salt/$date".toByteArray(), 1 shl 15, 8, 1, 64)

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, algorithm)); doFinal(data) }

        /**
         * The result has a's length, so only the first 32 bytes of the 64-byte stretch are used.
         */
        private fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { (a[it].toInt() xor b[it].toInt()).toByte() }

        // BIP39 encoding: the bytes followed by the first (size / 4) bits of their SHA-256, 11 bits per word.
        private fun encodeWords(bytes: ByteArray): String {
            // For 32 bytes: 8 checksum bits, 264 bits in all, 24 words; for 36 bytes: 9 bits, 297,
            // 27 words.
            val checksumBits = bytes.size / 4
            val all = BigInteger(1, bytes).shiftLeft(checksumBits) or BigInteger(1, bytes.sha256()).shiftRight(256 - checksumBits)
            val count = (bytes.size * 8 + checksumBits) / 11
            // Takes 11-bit groups from the most significant end, so the first word holds the top
            // bits.
            return (count - 1 downTo 0).joinToString(" ") { words[all.shiftRight(it * 11).toInt() and 0x7FF] }
        }

        private fun decodeWords(text: String): ByteArray {
            val indices = text.split(Regex("\\s+")).map {
                words.indexOf(it.lowercase()).takeIf { i -> i >= 0 } ?: throw UserError("'$it' isn't a word of the signing key's word list.")
            }
            // Inverts the word count: 24 words give 24·11·32/33/8 = 32 bytes, and 27 words give
            // 36.
            val size = indices.size * 11 * 32 / 33 / 8
            val checksumBits = size / 4
            val all = indices.fold(BigInteger.ZERO) { acc, i -> acc.shiftLeft(11) or BigInteger.valueOf(i.toLong()) }
            // BigInteger may add a sign byte or drop leading zero bytes, so the array is trimmed
            // or left-padded to exactly size bytes.
            val bytes = all.shiftRight(checksumBits).toByteArray().let { b ->
                if (b.size >= size) b.copyOfRange(b.size - size, b.size) else ByteArray(size - b.size) + b
            }
            // Re-encoding checks both the bit count and the SHA-256 checksum, which catches most
            // mistyped or swapped words.
            UserError.verify(
                indices.size * 11 == size * 8 + checksumBits && encodeWords(bytes) == indices.joinToString(" ") { words[it] },
                "The signing key's words don't add up: check them for a typo."
            )
            return bytes
        }
    }
}
