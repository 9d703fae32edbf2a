/*
 * Loads private keys and certificates from PKCS#12, PEM, DER or PKCS#7 files or a PKCS#11 token,
 * and writes CSRs and PKCS#12 stores. Loaders return mixed lists of KeyPair and X509Certificate
 * that callers filter by type. File loading sniffs the first byte to pick the PKCS#12 or PEM path.
 * Key stores go through readStore, which pairs each private key with the public key of its chain's
 * first certificate. A bare PEM private key gets its public half computed from its own parameters.
 * leafFirst reorders certificate lists so the end-entity certificate leads.
 */
package hydraulic.cryptography

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.crypto.params.AsymmetricKeyParameter
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.io.IOException
import java.io.StringWriter
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes

/** Reads and writes keys and certificates in the common file formats. */
object CryptographicFiles {
    /**
     * Signals that a file couldn't be read without a passphrase and none was given, so a caller
     * can ask for one and retry.
     */
    class PasswordRequiredException(message: String) : Exception(message)

    /** Returns the [KeyPair]s and [X509Certificate]s found in a PKCS#12 or PEM file. */
    fun loadFrom(path: Path, passphrase: String?, @Suppress("UNUSED_PARAMETER") onlyCertificates: Boolean): List<Any> {
        val bytes = path.readBytes()
        /**
         * A leading 0x30 is the DER SEQUENCE tag that opens a binary PKCS#12 file. Anything else
         * goes to PEM parsing, including an empty file, which then fails as holding no keys.
         */
        return if (bytes.isNotEmpty() && bytes[0] == 0x30.toByte()) loadPKCS12(path, passphrase) else loadPEM(path, passphrase)
    }

    fun loadFromHardware(config: Map<String, String>, passphrase: String): List<Any> {
        // The leading "--" tells SunPKCS11 that the argument is the configuration text itself
        // rather than a file name, written as one key=value per line.
        val provider = Security.getProvider("SunPKCS11").configure("--" + config.entries.joinToString("\n") { "${it.key}=${it.value}" })
        val store = KeyStore.getInstance("PKCS11", provider)
        // A null stream means no file to read; the passphrase is used as the token PIN.
        store.load(null, passphrase.toCharArray())
        return readStore(store, passphrase)
    }

    /** Certificates from a DER/PEM/PKCS#7 file or PKCS#12 store, the leaf first. */
    fun loadCertificatesFrom(path: Path, passphrase: String?): List<X509Certificate> = try {
        // The platform X.509 factory reads DER, PEM and PKCS#7 certificates. If it throws a
        // CertificateException, for example on a PKCS#12 file, the general loader is used instead
        // and only its certificates are kept.
        path.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }.map { it as X509Certificate }
    } catch (e: CertificateException) {
        loadFrom(path, passphrase, true).filterIsInstance<X509Certificate>()
    }.let(::leafFirst)

    fun generateCSRForKey(subject: String, keyPair: KeyPair): String {
        // Signed with SHA256withRSA, so keyPair must hold an RSA private key.
        val csr = JcaPKCS10CertificationRequestBuilder(X500Name(subject), keyPair.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        return StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(csr) } }.toString()
    }

    /** Writes a PKCS#12 store, with the older algorithms that macOS's Keychain can import when [legacy] is set. */
    fun saveToPKCS12(path: Path, password: String, legacy: Boolean, entries: Array<KeyStore.PrivateKeyEntry>) {
        // BouncyCastle's PKCS#12 store uses 3DES, RC2 and SHA-1, which every Keychain version reads.
        val store = (if (legacy) KeyStore.getInstance("PKCS12", BouncyCastleProvider()) else KeyStore.getInstance("PKCS12")).apply { load(null, null) }
        // Aliases are numbered key1, key2 and so on in entry order, and each key is protected with
        // the store password.
        entries.forEachIndexed { i, entry -> store.setKeyEntry("key${i + 1}", entry.privateKey, password.toCharArray(), entry.certificateChain) }
        path.outputStream().use { store.store(it, password.toCharArray()) }
    }

    private fun loadPKCS12(path: Path, passphrase: String?): List<Any> {
        val store = KeyStore.getInstance("PKCS12")
        try {
            // A null passphrase becomes an empty password, so unprotected stores still open.
            path.inputStream().use { store.load(it, passphrase?.toCharArray() ?: CharArray(0)) }
        } catch (e: IOException) {
            // Any read failure without a passphrase is reported as needing one. With a passphrase,
            // it is reported as an unreadable format, with the cause kept.
            if (passphrase == null) throw PasswordRequiredException("${path.fileName} is protected by a passphrase.")
            throw UnrecognizedCryptographicFormatException("${path.fileName} couldn't be read as a PKCS#12 key store: ${e.message}", e)
        }
        return readStore(store, passphrase ?: "")
    }

    /**
     * For each alias, the key pair (if the alias has a private key readable with the passphrase)
     * comes first, then its chain. Without a chain, the alias's single certificate, if any, is
     * used.
     */
    private fun readStore(store: KeyStore, passphrase: String): List<Any> = store.aliases().toList().flatMap { alias ->
        val chain = store.getCertificateChain(alias)?.map { it as X509Certificate } ?: listOfNotNull(store.getCertificate(alias) as X509Certificate?)
        val key = store.getKey(alias, passphrase.toCharArray()) as? PrivateKey
        // The public key comes from the first chain certificate, so a private key stored with no
        // certificate makes first() throw.
        listOfNotNull(key?.let { KeyPair(chain.first().publicKey, it) }) + chain
    }

    private fun loadPEM(path: Path, passphrase: String?): List<Any> {
        val converter = JcaPEMKeyConverter()
        // Only called when an encrypted object is met, so unencrypted PEM files need no
        // passphrase.
        fun password() = passphrase?.toCharArray() ?: throw PasswordRequiredException("${path.fileName} is protected by a passphrase.")
        // Reads every PEM object until readObject returns null; closing the parser closes the file
        // reader.
        val objects = PEMParser(path.toFile().reader()).use { p -> generateSequence { p.readObject() }.toList() }
        if (objects.isEmpty()) throw UnrecognizedCryptographicFormatException("${path.fileName} contains no keys or certificates.")
        // Results keep file order, and a single unsupported object fails the whole file.
        return objects.map { o ->
            when (o) {
                is X509CertificateHolder -> JcaX509CertificateConverter().getCertificate(o)
                is PEMKeyPair -> converter.getKeyPair(o)
                is PEMEncryptedKeyPair -> converter.getKeyPair(o.decryptKeyPair(JcePEMDecryptorProviderBuilder().build(password())))
                is PrivateKeyInfo -> keyPairOf(o, converter)
                is PKCS8EncryptedPrivateKeyInfo -> keyPairOf(o.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().build(password())), converter)
                else -> throw UnrecognizedCryptographicFormatException("${path.fileName} holds an unsupported ${o.javaClass.simpleName}.")
            }
        }
    }

    // A bare private key: its public half is computed from it.
    private fun keyPairOf(info: PrivateKeyInfo, converter: JcaPEMKeyConverter): KeyPair {
        val private = converter.getPrivateKey(info)
        val publicInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(PrivateKeyFactory.createKey(info).let(::publicParams))
        // The public parameters are encoded as SubjectPublicKeyInfo and decoded by a KeyFactory
        // for the private key's algorithm, giving a JCA public key of the matching type.
        val public = KeyFactory.getInstance(private.algorithm).generatePublic(X509EncodedKeySpec(publicInfo.encoded))
        return KeyPair(public, private)
    }

    /**
     * RSA takes the modulus and public exponent from the CRT private key. EC computes the point
     * G·d from the curve generator. Ed25519 derives the key directly. Any other type, including
     * RSA keys without CRT fields, is rejected.
     */
    private fun publicParams(key: AsymmetricKeyParameter) = when (key) {
        is RSAPrivateCrtKeyParameters -> RSAKeyParameters(false, key.modulus, key.publicExponent)
        is ECPrivateKeyParameters -> ECPublicKeyParameters(key.parameters.g.multiply(key.d).normalize(), key.parameters)
        is Ed25519PrivateKeyParameters -> key.generatePublicKey()
        else -> throw UnrecognizedCryptographicFormatException("Unsupported private key type ${key.javaClass.simpleName}.")
    }
}

/** The certificates with the leaf (the one that issued none of the others) first. */
internal fun leafFirst(certs: List<X509Certificate>): List<X509Certificate> {
    // Picks the first certificate whose subject is the issuer of no other certificate, compared by
    // identity, so a self-signed root only counts against the others. Example: [root,
    // intermediate, leaf] becomes [leaf, root, intermediate]. An empty list, or one where every
    // certificate issues another, comes back unchanged.
    val leaf = certs.firstOrNull { c -> certs.none { it !== c && it.issuerX500Principal == c.subjectX500Principal } } ?: return certs
    // minus drops only the first element equal to the leaf; the rest keep their order.
    return listOf(leaf) + (certs - leaf)
}
