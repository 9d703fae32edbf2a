/*
 * Hands jsign a prebuilt indirect data structure and collects the CMS signature it produces.
 * computeDigest and getSignatures throw, while save and close do nothing.
 */
package hydraulic.conveyor.win

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

import net.jsign.DigestAlgorithm
import net.jsign.Signable
import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers

import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData

/** This class is used purely as scaffolding to communicate with Jsign - it lies about what it really signs */
class MSIXBuilderComputeSignatureMsixSigningClosure(
    private val spcInfoValue: DERSequence,
    private val digestInfo: DigestInfo,
    private val cmsSignature: AtomicReference<CMSSignedData?>
) : Signable {
    override fun computeDigest(digest: MessageDigest): Nothing = throw UnsupportedOperationException()
    override fun save() {}
    override fun close() {}
    override fun getSignatures(): List<CMSSignedData> = throw UnsupportedOperationException()

    /**
     * digestAlgorithm is ignored: the content is the SIP info pair under its object id followed by
     * the SHA-256 digest info given at construction.
     */
    override fun createIndirectData(digestAlgorithm: DigestAlgorithm): ASN1Object {
        return DERSequence(arrayOf(DERSequence(arrayOf(AuthenticodeObjectIdentifiers.SPC_SIPINFO_OBJID, spcInfoValue)), digestInfo))
    }

    /**
     * Stores the signature so computeSignature can read it once sign returns.
     */
    override fun setSignature(signature: CMSSignedData) {
        cmsSignature.set(signature)
    }
}
