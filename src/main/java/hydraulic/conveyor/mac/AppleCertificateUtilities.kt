package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Apple's certificate authority: the intermediate and root certificates that a developer certificate chains to, bundled
 * as the resource `apple-ca.pem`.
 */
object AppleCertificateUtilities {
    private val authorities: List<X509Certificate> by lazy {
        val stream = AppleCertificateUtilities::class.java.getResourceAsStream("apple-ca.pem")
            ?: throw UserError("Apple's certificate authority certificates aren't bundled with this build of Conveyor.")
        stream.use { CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate } }
    }

    private fun issuerOf(cert: X509Certificate): X509Certificate = authorities.firstOrNull {
        it.subjectX500Principal == cert.issuerX500Principal && runCatching { cert.verify(it.publicKey) }.isSuccess
    } ?: throw UserError("The certificate for ${cert.subjectX500Principal} wasn't issued by Apple's certificate authority.")

    /** The issuing intermediate and the root above [leaf]. */
    fun getPath(leaf: X509Certificate): Pair<Certificate, Certificate> {
        val intermediate = issuerOf(leaf)
        return intermediate to issuerOf(intermediate)
    }
}
