/*
 * Hashes a file's whole contents with the named MessageDigest algorithm by streaming it through a
 * DigestInputStream into a discarding sink.
 */
package hydraulic.conveyor.mac

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

fun Path.digestToByteArray(algorithm: String): ByteArray {
    val digest = MessageDigest.getInstance(algorithm)
    DigestInputStream(Files.newInputStream(this), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
    return digest.digest()
}
