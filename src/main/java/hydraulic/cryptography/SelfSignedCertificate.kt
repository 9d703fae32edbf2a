/*
 * Builds a self-issued X.509 certificate for a key pair. expiryTime and name must be set before
 * get(); key usages, extended key usages, the CA flag and the serial number are optional. get()
 * uses the name as both subject and issuer, starts validity 20 years before expiry, adds only the
 * requested extensions and signs with the pair's own private key.
 */
package hydraulic.cryptography

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import java.util.EnumSet

/**
 * Builds a certificate for [keyPair] signed by itself. Nothing in it depends on the time of the run: it is valid from
 * 20 years before [expiryTime], so the same inputs give the same certificate every time.
 */
class SelfSignedCertificate(private val keyPair: KeyPair) {
    enum class KeyUsageFlag(val bit: Int) { DIGITAL_SIGNATURE(KeyUsage.digitalSignature) }
    enum class ExtendedKeyUsageFlag(val oid: String) { CODE_SIGNING("1.3.6.1.5.5.7.3.3") }

    /**
     * Must be set before get(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var expiryTime: Instant
    lateinit var name: String
    var keyUsages: EnumSet<KeyUsageFlag> = EnumSet.noneOf(KeyUsageFlag::class.java)
    var signAsCertificateAuthority = false
    /**
     * Defaults to 1, so certificates built without setting it share a serial.
     */
    var serialNumber: BigInteger = BigInteger.ONE
    val extendedKeyUsageFlags: MutableList<String> = mutableListOf()

    fun get(): X509Certificate {
        // A name without '=' becomes a common name, so "Acme" gives "CN=Acme". With '=', it's
        // parsed as a full X.500 name.
        val subject = X500Name(if ('=' in name) name else "CN=$name")
        // abs() keeps the serial non-negative, so -5 is issued as 5.
        val builder = JcaX509v3CertificateBuilder(
            subject, serialNumber.abs(), Date.from(expiryTime.atOffset(ZoneOffset.UTC).minusYears(20).toInstant()), Date.from(expiryTime),
            subject, keyPair.public
        )
        // Always present and critical; cA is true only when signAsCertificateAuthority is set.
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(signAsCertificateAuthority))
        if (keyUsages.isNotEmpty())
            // The flags' bits are ORed into one mask; DIGITAL_SIGNATURE alone gives just
            // KeyUsage.digitalSignature.
            builder.addExtension(Extension.keyUsage, true, KeyUsage(keyUsages.fold(0) { acc, f -> acc or f.bit }))
        if (extendedKeyUsageFlags.isNotEmpty())
            builder.addExtension(Extension.extendedKeyUsage, false,
                ExtendedKeyUsage(extendedKeyUsageFlags.map { KeyPurposeId.getInstance(ASN1ObjectIdentifier(it)) }.toTypedArray()))
        // Only RSA gets an RSA signature; every other key algorithm is signed with SHA256withECDSA
        // and must therefore be an EC key.
        val algorithm = if (keyPair.private.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA"
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder(algorithm).build(keyPair.private)))
    }
}
