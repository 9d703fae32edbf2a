package hydraulic.utils.grabbag

import net.openhft.hashing.LongHashFunction
import java.nio.file.Files
import java.nio.file.Path

fun unreachable(reason: Any? = null): Nothing = throw IllegalStateException("Unreachable: $reason")

@JvmName("xxhash64Of")
fun xxhash64(b: ByteArray): Long = LongHashFunction.xx().hashBytes(b)

fun ByteArray.xxhash64(): Long = xxhash64(this)

/** A stable hash of the file's contents, for cache keys. */
fun Path.fingerprint(): String = xxhash64(Files.readAllBytes(this)).toULong().toString(16)
