/*
 * Loads the key pair for one of four signing key types and wraps it in a type-specific subclass.
 * The key pair comes either from root entropy or from a key file or hardware token. loadFrom picks
 * the source, then returns at once for Sparkle and PGP. For Apple and Windows it first looks for a
 * certificate chain in the key file, then a derived self-signed certificate, then the separate
 * certificate file. It then checks the chain's validity at the current time and fingerprints it.
 * Problems the user can correct surface as UserError or FileNotFoundException.
 */
package hydraulic.conveyor.config.models

import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.UnrecognizedCryptographicFormatException
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.xxhash64
import java.io.FileNotFoundException
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.EnumSet
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

sealed class CodeSigningKey(val keyPair: KeyPair) {
    enum class Type(override val keySize: Int, override val algorithm: String, override val keyName: String) : RootEntropy.DeterministicKeySpec {
        PGP(256, "EC", "EC"),
        SPARKLE(255, "Ed25519", "Ed25519"),
        APPLE(2048, "RSA", "Apple RSA"),
        WINDOWS(4096, "RSA", "Windows RSA");
        /**
         * Turns the constant name into a word for user messages, so WINDOWS becomes "Windows".
         */
        val capitalized = name.lowercase().replaceFirstChar { it.uppercaseChar() }
    }

    companion object {
        fun isHardwareKey(config: KeyConfig): Boolean {
            val path = Path.of(config.signingKey)
            // A spec that names no existing file, such as a missing path, is treated as not a
            // hardware key.
            if (Files.notExists(path))
                return false
            // Hardware tokens are addressed by their native driver library.
            val fileName = path.fileName.toString().lowercase()
            // This is a substring test, so a versioned library name such as "libtoken.so.1" also
            // counts as hardware.
            return fileName.contains(".so") || fileName.contains(".dylib") || fileName.contains(".dll")
        }

        fun loadFrom(config: KeyConfig, rootEntropy: RootEntropy, type: Type, passphrase: String?): CodeSigningKey {
            val msg = "Loading signing key $type"
            val starting = "$msg [starting]"
            // The message strings are built before the try block, so the finally block can log the
            // elapsed time even when loading throws.
            org.tinylog.Logger.trace(Supplier { starting })
            val start = System.nanoTime()
            try {
                // The literal "derived" selects derivation from root entropy, and that source
                // supplies no certificates.
                val (kp, certsFromFile) = if (config.signingKey == "derived") {
                    Logger.trace { "The ${type.capitalized} key is derived from root entropy." }
                    Pair(rootEntropy.deriveKeyPairFromRoot(type), emptyList<X509Certificate>())
                } else {
                    loadKeyAndMaybeCertsFromFileOrHSM(config, type, passphrase)
                }

                when (type) {
                    Type.SPARKLE -> return EdDSASigningKey(kp)
                    Type.PGP -> return PGPSigningKey(kp, rootEntropy.creationDate)
                    else -> {
                        // The certificate sources below are consulted only when the key file held
                        // no certificates. A "self-signed by" spec takes priority over the
                        // certificate file, and a null from it falls through to that file.
                        val certs = certsFromFile.ifEmpty {
                            maybeDeriveSelfSignedCertificate(config.certificate, kp, rootEntropy.creationDate)
                                ?: loadCertsFromConfig(config, type, passphrase, kp)
                        }

                        checkNotExpired(certs, type)

                        // Each branch above yields at least one certificate, so reduce has input.
                        // The DER encodings are joined in chain order and hashed, and the signed
                        // 64-bit result is printed as unsigned hex; a hash of -1 becomes
                        // "ffffffffffffffff".
                        val digest = certs.map { it.encoded }
                            .reduce { a, b -> a + b }
                            .xxhash64()
                            .toULong()
                            .toString(16)

                        return X509SigningKey(kp, certs, digest)
                    }
                }
            } finally {
                val finished = "$msg [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
                org.tinylog.Logger.trace(Supplier { finished })
            }
        }

        private fun checkNotExpired(certs: List<X509Certificate>, type: Type) {
            try {
                for (c in certs)
                    // The loop stops at the first certificate outside its validity window, and
                    // that exception picks the message.
                    c.checkValidity(Date.from(Instant.now()))
            } catch (e: CertificateExpiredException) {
                throw UserError("The ${type.capitalized} certificate or an intermediate has expired.")
            } catch (e: CertificateNotYetValidException) {
                throw UserError("The ${type.capitalized} certificate or an intermediate isn't yet valid.")
            }
        }

        private fun maybeDeriveSelfSignedCertificate(
            certSpec: String,
            kp: KeyPair,
            creationDate: OffsetDateTime
        ): List<X509Certificate>? {
            // Returns null for any other spec, which tells the caller to read the certificate file
            // instead.
            if (!certSpec.startsWith("self-signed by ") && !certSpec.startsWith("self signed by "))
                return null

            val sscg = SelfSignedCertificate(kp)
            // Expiry and serial number depend only on the key and the root creation date, not on
            // the current time.
            sscg.expiryTime = creationDate.plusYears(20).toInstant()
            // The subject name is whatever follows the prefix; for "self signed by CN=Example" it
            // is "CN=Example".
            sscg.name = certSpec.removePrefix("self-signed by ").removePrefix("self signed by ")
            sscg.keyUsages = EnumSet.of(SelfSignedCertificate.KeyUsageFlag.DIGITAL_SIGNATURE)
            sscg.signAsCertificateAuthority = false
            val hash = kp.public.encoded.xxhash64()
            sscg.serialNumber = BigInteger.valueOf(hash)
            // The default extended usages are replaced with code signing alone.
            sscg.extendedKeyUsageFlags.clear()
            sscg.extendedKeyUsageFlags.add(SelfSignedCertificate.ExtendedKeyUsageFlag.CODE_SIGNING.oid)
            val cert = sscg.get()
            Logger.debug { "Derived self-signed certificate:\n$cert" }
            return listOf(cert)
        }

        private fun loadCertsFromConfig(config: KeyConfig, type: Type, passphrase: String?, kp: KeyPair): List<X509Certificate> {
            // Load certs from the configured certificate file.
            val certPath = config.certificateAsPath
            if (Files.notExists(certPath))
                throw FileNotFoundException("No ${type.capitalized} certificate was found, please place one in '$certPath' or alter the configuration.")

            val certs = CryptographicFiles.loadCertificatesFrom(certPath, passphrase)
            UserError.verify(certs.isNotEmpty(), "${certPath.fileName} doesn't appear to contain any certificates.")
            // Check the privkey in the keystore/hsm file matches the pubkey in the certificate.
            UserError.verify(certs.first().publicKey == kp.public,
                "The private key (${config.signingKey}) doesn't match the public key found in the certificate file ${config.certificate}.\n" +
                "Certificate: ${certs.first().subjectX500Principal}\n             ${certs.first().publicKey}\n\n" +
                "Public key from key file: ${kp.public}\n"
            )
            return certs
        }

        private fun loadKeyAndMaybeCertsFromFileOrHSM(config: KeyConfig, type: Type, passphrase: String?): Pair<KeyPair, List<X509Certificate>> {
            val path = config.signingKeyAsPath
            if (Files.notExists(path)) {
                throw FileNotFoundException("The specified ${type.capitalized} key store path $path doesn't exist.")
            }
            Logger.debug { "Loading ${type.capitalized} key from $path" }

            val isHardwareKey = isHardwareKey(config)

            try {
                // For a token, the absolute driver library path is passed to the loader, and a
                // null passphrase is rejected before loading.
                val keysAndCerts = if (isHardwareKey) {
                    try {
                        CryptographicFiles.loadFromHardware(
                            mapOf(
                                "name" to "HSM",
                                "library" to path.toAbsolutePath().toString()
                            ),
                            UserError.verifyNotNull(passphrase, "Hardware tokens require a passphrase to be supplied.")
                        )
                    } catch (e: KeyStoreException) {
                        // Only a NoSuchAlgorithmException cause is reported as an absent token;
                        // any other keystore failure is rethrown unchanged.
                        if (e.cause is NoSuchAlgorithmException)
                            throw UserError("The hardware token isn't available - is it plugged in?", e.cause)
                        else
                            throw e
                    }
                } else {
                    CryptographicFiles.loadFrom(path, passphrase, false)
                }
                // Only a single private key is accepted.
                val kps = keysAndCerts.filterIsInstance<KeyPair>()
                // More than one key fails here, and zero keys fail below through singleOrNull, so
                // exactly one key pair is returned.
                if (kps.count() > 1)
                    throw UserError("The key file ${path.fileName} contains more than one private key.")
                val certs = keysAndCerts.filterIsInstance<X509Certificate>()
                Logger.trace { "Key file ${path.fileName} contained ${kps.size} keys and ${certs.size} certificates." }
                return Pair(kps.singleOrNull() ?: throw UserError("The key file ${path.fileName} contains no private key."), certs)
            } catch (e: UnrecognizedCryptographicFormatException) {
                // A format error from either the token loader or the file loader is reported
                // against the key file name.
                throw UserError("Key file ${path.fileName} wasn't in a recognized format.", e)
            }
        }
    }
}
