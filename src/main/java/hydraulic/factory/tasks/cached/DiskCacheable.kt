package hydraulic.factory.tasks.cached

import java.nio.file.Path

interface DiskCacheable<T> {
    /** Output format version: a new one invalidates old entries. */
    val version: Int

    /** Everything that determines the output, as readable text. May read dependency results. */
    val cacheKey: String

    fun loadFrom(cacheEntry: Path): T
}
