/*
 * Tests the signing primitives. These are: the word form of RootEntropy, key derivation pinned per
 * key type, a reproducible self-signed certificate, CMS signatures with extra attributes and a
 * timestamp, and PGP clear signing checked by gpg. A fixed root, zero, makes the derived keys and
 * certificates byte-identical on every run, so their fingerprints can be pinned. runTool runs the
 * external tools with an isolated working directory and fails the test on a nonzero exit.
 */
package hydraulic.cryptography

import hydraulic.conveyor.config.models.CodeSigningKey.Type
import hydraulic.utils.error.UserError
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampToken
import org.bouncycastle.tsp.TimeStampTokenGenerator
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.time.Instant
import java.util.Date
import java.util.EnumSet
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Runs a command line tool, feeding it [input], and returns its output once it succeeded. */
fun runTool(vararg command: String, dir: Path, env: Map<String, String> = emptyMap(), input: String = ""): String {
    val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true)
        .also { it.environment().putAll(env) }.start()
    // Closing stdin after writing lets a tool that reads input see end of file; the empty default
    // sends end of file at once.
    process.outputStream.use { it.write(input.toByteArray()) }
    // Reading all output before waitFor keeps a chatty tool from blocking on a full pipe.
    val out = process.inputStream.readAllBytes().decodeToString()
    assertEquals(0, process.waitFor(), "${command.toList()}: $out")
    return out
}

class CryptographyTest {
    /**
     * A root parsed from a fixed string, so everything derived from it is the same on each run.
     */
    private val zero = RootEntropy.parse("${"0".repeat(64)}/2022-01-14T17:49:47+01:00", "ignored", "conveyor")

    /**
     * Lowercase hex of bytes.sha256(), cut to 16 characters, which is 8 bytes.
     */
    private fun fingerprint(bytes: ByteArray) = bytes.sha256().joinToString("") { "%02x".format(it) }.take(16)

    @Test
    fun `word form round trips, with and without a passphrase`() {
        val root = RootEntropy.create()
        val plain = root.toWords(null, "conveyor")
        val locked = root.toWords("secret", "conveyor")
        // The plain form has 24 words and the passphrase-locked form has 3 more, 27.
        assertEquals(24, plain.substringBefore('/').split(' ').size)
        assertEquals(27, locked.substringBefore('/').split(' ').size)
        val key = root.deriveKeyPairFromRoot(Type.SPARKLE).private
        // The plain form parses back with any passphrase, and the locked form parses back with the
        // right one; both give the same date and key.
        for (reread in listOf(RootEntropy.parse(plain, "any", "conveyor"), RootEntropy.parse(locked, "secret", "conveyor"))) {
            assertEquals(root.creationDate, reread.creationDate)
            assertEquals(key, reread.deriveKeyPairFromRoot(Type.SPARKLE).private)
        }
        // A missing passphrase raises a distinct exception, while a wrong one raises a UserError.
        assertThrows<CryptographicFiles.PasswordRequiredException> { RootEntropy.parse(locked, null, "conveyor") }
        assertThrows<UserError> { RootEntropy.parse(locked, "wrong", "conveyor") }
        val words = plain.substringBefore('/').split(' ')
        // Swapping the first two words must be rejected, so word order is checked and not only the
        // set of words.
        assertThrows<UserError> { RootEntropy.parse((listOf(words[1], words[0]) + words.drop(2)).joinToString(" ") + "/" + root.creationDate, null, "conveyor") }
        assertThrows<UserError> { RootEntropy.parse(plain.substringBefore('/') + "/yesterday", null, "conveyor") }
        // The passphrase used for toWords must not show up in the object's string form.
        assertTrue("secret" !in root.toString())
    }

    @Test
    fun `derivation is pinned per key type`() {
        // Any change to how a key type is derived changes its fingerprint here.
        val pinned = mapOf(Type.PGP to "5b8c9837f05bc9dd", Type.SPARKLE to "dd9813df587c19f3", Type.APPLE to "ab09954e4dfbd196")
        assertEquals(pinned, pinned.mapValues { fingerprint(zero.deriveKeyPairFromRoot(it.key).public.encoded) })
        // A freshly created root gives a different key, so the derivation depends on the root.
        assertNotEquals(RootEntropy.create().deriveKeyPairFromRoot(Type.PGP).public, zero.deriveKeyPairFromRoot(Type.PGP).public)
    }

    @Test
    fun `self-signed certificate is the same on every run`() {
        val certificate = SelfSignedCertificate(zero.deriveKeyPairFromRoot(Type.APPLE)).apply {
            expiryTime = zero.creationDate.plusYears(20).toInstant()
            name = "Nobody"
            keyUsages = EnumSet.of(SelfSignedCertificate.KeyUsageFlag.DIGITAL_SIGNATURE)
            serialNumber = (-5).toBigInteger()
            extendedKeyUsageFlags.add(SelfSignedCertificate.ExtendedKeyUsageFlag.CODE_SIGNING.oid)
        }.get()
        // Self-signed, so the certificate's own public key must verify it.
        certificate.verify(certificate.publicKey)
        assertEquals("CN=Nobody", certificate.subjectX500Principal.name)
        assertEquals("Nobody", certificate.getSubjectNameComponent("CN"))
        assertEquals(zero.creationDate.toInstant(), certificate.notBefore.toInstant())
        assertEquals("fe5f56335f99aa4c", fingerprint(certificate.encoded))
    }

    @Test
    fun `CMS signatures carry the given attributes and a timestamp over the signature`() {
        val key = zero.deriveKeyPairFromRoot(Type.APPLE)
        val certificate = SelfSignedCertificate(key).apply { expiryTime = Instant.now().plusSeconds(3600); name = "TSA" }.get()
        // BouncyCastle's TimeStampTokenGenerator accepts only a certificate whose extended key
        // usage, marked critical, is time stamping, so a second certificate is issued for the same
        // key.
        val tsaCert = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(certificate, BigInteger.TWO, certificate.notBefore, certificate.notAfter, certificate.subjectX500Principal, key.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))
        val tokens = TimeStampTokenGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.private, tsaCert), JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), ASN1ObjectIdentifier("1.2.3"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val request = TimeStampRequest(exchange.requestBody.readAllBytes())
                val body = TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request, BigInteger.ONE, Date()).encoded
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val timestamper = TimestampServer(URI("http://127.0.0.1:${server.address.port}/"), null)
            // Signs once with the algorithm protection attribute and once without, to check that
            // the flag alone decides whether it is present.
            for (protection in listOf(true, false)) {
                val cms = CMSMessageSigner(key.private, listOf(certificate), timestamper)
                cms.addSignedAttribute("1.2.840.113635.100.9.1", "hashes".toByteArray())
                cms.setAlgorithmProtection(protection)
                // The content is supplied again because the signature bytes are parsed as detached
                // signed data.
                val signed = CMSSignedData(CMSProcessableByteArray("code".toByteArray()), cms.sign("code".toByteArray(), true))
                val signer = signed.signerInfos.signers.single()
                assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
                assertEquals(protection, signer.signedAttributes[CMSAttributes.cmsAlgorithmProtect] != null)
                assertEquals("hashes", String((signer.signedAttributes[ASN1ObjectIdentifier("1.2.840.113635.100.9.1")].attrValues.getObjectAt(0) as DEROctetString).octets))
                val token = TimeStampToken(ContentInfo.getInstance(signer.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken].attrValues.getObjectAt(0)))
                // The timestamp's imprint is the SHA-256 of the signature value, so the token
                // covers the signature and not the content.
                assertTrue(token.timeStampInfo.messageImprintDigest.contentEquals(signer.signature.sha256()))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `gpg imports the PGP key and verifies its clear signatures`(@TempDir dir: Path) {
        val text = "Origin: test\n-dashed line  \nLast: line\n"
        val signer = { PGPClearSigner(zero.deriveKeyPairFromRoot(Type.PGP), zero.creationDate.toInstant(), "nobody@example.com") }
        val signed = signer().clearSign(text)
        assertEquals(signed, signer().clearSign(text))
        assertEquals(signer().publicKeyText, signer().publicKeyText)
        dir.resolve("gpg.key").writeBytes(signer().privateKeyBytes)
        dir.resolve("InRelease").writeText(signed)
        // A home directory in the temp dir keeps the user's keyring out of the test; --batch stops
        // gpg from prompting.
        fun gpg(vararg args: String) = runTool("gpg", "--homedir", dir.toString(), "--batch", *args, dir = dir)
        gpg("--import", "gpg.key")
        assertTrue("nobody@example.com" in gpg("--list-secret-keys"))
        assertTrue("Good signature" in gpg("--verify", "InRelease"))
        // Takes the text before the first gpg: status message that runTool merges into the output.
        assertEquals(text.replace("  \n", "\n"), gpg("--decrypt", "InRelease").substringBefore("gpg:"))
    }
}
