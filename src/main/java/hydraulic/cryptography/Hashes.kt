package hydraulic.cryptography

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPublicKey
import javax.naming.ldap.LdapName

object HashShortcuts {
    fun sha512(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)
}

fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)

fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

object CurvePoints {
    /** The RFC 8032 form of an Ed25519 public key: y little-endian, with x's oddness in the top bit. */
    fun encodeRaw(key: EdECPublicKey): ByteArray {
        val y = key.point.y.toByteArray().reversedArray().copyOf(32)
        if (key.point.isXOdd)
            y[31] = (y[31].toInt() or 0x80).toByte()
        return y
    }
}

/** Text armour: the bytes in base64 between `-----BEGIN <label>-----` and `-----END <label>-----` lines. */
class DelimitedBase64(private val label: String, private val bytes: ByteArray) {
    fun toASCII(): String =
        "-----BEGIN $label-----\n${java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes)}\n-----END $label-----\n"
}

val X509Certificate.asPEM: String get() = DelimitedBase64("CERTIFICATE", encoded).toASCII()

fun X509Certificate.getSubjectNameComponent(name: String): String? =
    LdapName(subjectX500Principal.name).rdns.lastOrNull { it.type.equals(name, ignoreCase = true) }?.value?.toString()
