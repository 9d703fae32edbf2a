package hydraulic.diskcache

import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.writeText

/**
 * A directory of entries addressed by key text. Entry directories live under `entries/`, the key and the completion
 * marker under `meta/`, so an entry holds only what was put in it.
 */
class DiskCache(val root: Path) {
    private val entries = root.resolve("entries")
    private val meta = root.resolve("meta")
    private val locks = ConcurrentHashMap<String, Any>()

    /** Returns the complete, immutable entry for [key], running [fill] in its directory first if it isn't there yet. */
    fun get(key: String, fill: (Path) -> Unit): Path = locked(key) { dir, hash ->
        val done = meta.resolve("$hash.done")
        if (!done.exists()) {
            @OptIn(kotlin.io.path.ExperimentalPathApi::class)
            if (dir.exists()) dir.deleteRecursively()
            dir.createDirectories()
            fill(dir)
            Files.createFile(done)
        }
        dir
    }

    /** Runs [block] on the mutable entry directory for [key], holding its lock. */
    fun <T> edit(key: String, block: (Path) -> T): T = locked(key) { dir, _ -> block(dir.createDirectories()) }

    private fun <T> locked(key: String, block: (Path, String) -> T): T {
        val hash = sha256Hex(key)
        meta.createDirectories()
        synchronized(locks.computeIfAbsent(hash) { Any() }) {
            FileChannel.open(meta.resolve("$hash.lock"), CREATE, WRITE).use { channel ->
                channel.lock().use {
                    meta.resolve("$hash.key").writeText(key)
                    return block(entries.resolve(hash), hash)
                }
            }
        }
    }
}

internal fun sha256Hex(text: String): String = text.toByteArray().sha256().toHexString()
