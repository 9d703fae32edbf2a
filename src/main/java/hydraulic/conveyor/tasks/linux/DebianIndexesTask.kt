/*
 * Downloads a distribution's Contents index and caches it, exposing the cached file through
 * DebianIndexAccess. build fetches from one URL picked at random from the base archive and its
 * mirrors. The cache key is taken from Distribution.toString, which uses only the base archive
 * URL, so changing the mirror list does not invalidate the cache.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.linux.DebianIndexAccess
import hydraulic.conveyor.linux.debianName
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.shell.Shell
import java.net.URI
import java.nio.file.Path

/** Downloads the Contents index of a distribution from a randomly chosen mirror. */
class DebianIndexesTask(
    build: Build,
    private val distribution: Distribution
) : CachedBuildTask<DebianIndexAccess>(build, cacheFormat = 1) {
    override val usesNetwork: Boolean get() = true

    override val cacheKey: String
        get() = "Index $distribution"

    companion object {
        /**
         * The archive roots can be overridden with system properties, which are read again on each
         * access. The trailing slash matters: URI.resolve drops the last path segment of a base
         * that lacks one.
         */
        val UBUNTU_ARCHIVE get() = URI.create(System.getProperty("conveyor.ubuntu-archive", "http://archive.ubuntu.com/ubuntu/"))
        val DEBIAN_ARCHIVE get() = URI.create(System.getProperty("conveyor.debian-archive", "http://ftp.debian.org/debian/"))
    }

    override fun build(shell: Shell) {
        // Picking a random URL spreads downloads across the base archive and its mirrors.
        shell.wget(distribution.urls.random())
    }

    override fun loadFrom(cacheEntry: Path): DebianIndexAccess {
        // The cache entry is expected to hold exactly one file, the downloaded index.
        return DebianIndexAccess(cacheEntry.getSingleEntry())
    }

    class Distribution(
        baseURL: URI,
        mirrors: List<URI> = listOf(),
        dist: String,
        arch: CPUArchitecture,
    ) {
        // The Contents index URL for the base archive followed by each mirror.
        val urls = (listOf(baseURL) + mirrors).map { it.resolve("dists/$dist/Contents-${arch.debianName}.gz") }

        /**
         * The first URL always comes from baseURL, so this string is stable whatever mirrors are
         * given.
         */
        override fun toString(): String {
            return urls.first().toString()
        }
    }
}
