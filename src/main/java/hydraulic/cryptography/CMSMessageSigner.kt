/*
 * Builds CMS SignedData over a byte array with one RSA SHA-256 signer. The signer's unsigned
 * attributes carry a timestamp token for the signature bytes, fetched from the timestamp server
 * while the data is generated. Extra signed attributes and the algorithm-protection switch are
 * instance state: set them before sign, and they apply to every later call.
 */
package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Hashtable

/** Makes CMS SignedData (SHA-256 with RSA) whose signature is time-stamped by [timestamper]. */
class CMSMessageSigner(
    private val privateKey: PrivateKey,
    private val certs: List<X509Certificate>,
    private val timestamper: TimestampServer
) {
    /**
     * Keyed by OID, so adding the same OID twice keeps only the last value.
     */
    private val signedAttributes = Hashtable<ASN1ObjectIdentifier, Attribute>()
    private var algorithmProtection = true

    fun addSignedAttribute(oid: String, value: ByteArray) {
        val id = ASN1ObjectIdentifier(oid)
        // The value is wrapped as one DER octet string inside a set.
        signedAttributes[id] = Attribute(id, DERSet(DEROctetString(value)))
    }

    fun setAlgorithmProtection(enabled: Boolean) {
        algorithmProtection = enabled
    }

    fun sign(data: ByteArray, detached: Boolean): ByteArray {
        val defaults = DefaultSignedAttributeTableGenerator(AttributeTable(signedAttributes))
        // With protection off, the algorithm-protection attribute is stripped from whatever table
        // the defaults produce.
        val signed = CMSAttributeTableGenerator { params ->
            defaults.getAttributes(params).let { if (algorithmProtection) it else it.remove(CMSAttributes.cmsAlgorithmProtect) }
        }
        // Runs after the signature is computed, with its bytes in the params, so the timestamp
        // covers the real signature value.
        val unsigned = CMSAttributeTableGenerator { params ->
            val token = timestamper.timestamp(params[CMSAttributeTableGenerator.SIGNATURE] as ByteArray)
            AttributeTable(Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(token.toCMSSignedData().toASN1Structure())))
        }
        // certs must be non-empty: the first certificate after leafFirst ordering identifies the
        // signer.
        val signerInfo = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .setSignedAttributeGenerator(signed)
            .setUnsignedAttributeGenerator(unsigned)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(privateKey), leafFirst(certs).first())
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo)
            addCertificates(JcaCertStore(certs))
        }
        // When detached, the content is left out of the encoding and only the signature structure
        // remains.
        return generator.generate(CMSProcessableByteArray(data), !detached).getEncoded(ASN1Encoding.DER)
    }
}
