/*
 * Packs what a dependency task hands over, one file or a directory's contents, into a single zip
 * or gzip-compressed tar inside this task's cache entry. build walks the source in sorted order,
 * picks the archive stream by the file name's ending, and hands a format-specific entry factory to
 * the shared write extension. That extension names each entry, works out its POSIX mode and writes
 * the file bodies.
 */
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

/** Archives what [input] hands over (the children of a directory, or a file) as [fileName], a `.zip` or `.tar.gz`, keeping modes and symlinks. */
open class ArchiveTask<T>(build: Build, val input: T, val fileName: String) : CachedBuildTask<Path>(build)
        where T : BuildTask, T : Gettable {
    /**
     * Only the output name is in the key; the input's content reaches the key through the
     * dependency summaries the base class adds for the task in the input field.
     */
    override val cacheKey: String get() = "Archive as $fileName"

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)

    override val pathToGet: Path get() = result

    override fun build(shell: Shell) {
        val source = input.pathToGet
        // A single file gets its parent as base, so the archive holds one entry with the file's
        // own name: source /x/app.jar has base /x and entry name "app.jar".
        val base = if (source.isDirectory()) source else source.parent
        // Dropping the base leaves a directory's children only, and sorting fixes the entry order,
        // so the same tree always gives the same order.
        val paths = Files.walk(source).use { walk -> walk.filter { it != base }.sorted().toList() }
        val out = shell.dir().resolve(fileName).outputStream().buffered()
        when {
            fileName.endsWith(".zip") -> ZipArchiveOutputStream(out).use { it.write(base, paths) { name, mode, link, path ->
                ZipArchiveEntry(name).apply {
                    // The permission bits are joined with a type flag, so a file with mode
                    // rw-r--r-- gets 0644 | FILE_FLAG.
                    unixMode = mode or when {
                        link != null -> UnixStat.LINK_FLAG
                        name.endsWith("/") -> UnixStat.DIR_FLAG
                        else -> UnixStat.FILE_FLAG
                    }
                    lastModifiedTime = Files.getLastModifiedTime(path, NOFOLLOW_LINKS)
                }
            } }
            // The POSIX long-file mode set next lets entry names run past the plain tar name
            // limit.
            fileName.endsWith(".tar.gz") -> TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                tar.write(base, paths) { name, mode, link, path ->
                    if (link != null) TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK).apply { linkName = link; this.mode = mode or UnixStat.LINK_FLAG }
                    else TarArchiveEntry(path, name, NOFOLLOW_LINKS).apply { this.mode = mode or if (name.endsWith("/")) UnixStat.DIR_FLAG else UnixStat.FILE_FLAG }
                }
            }
            else -> { out.close(); error("Can't tell the archive format of $fileName") }
        }
    }

    /** Writes [paths] as entries named relative to [base]; a zip symlink entry holds the link target. */
    private fun <E : ArchiveEntry> ArchiveOutputStream<E>.write(base: Path, paths: List<Path>, entry: (String, Int, String?, Path) -> E) {
        for (path in paths) {
            val name = path.relativeTo(base).joinToString("/") + if (path.isDirectory(NOFOLLOW_LINKS)) "/" else ""
            val link = if (path.isSymbolicLink()) path.readSymbolicLink().toString() else null
            // The nine PosixFilePermission constants run from OWNER_READ (ordinal 0) to
            // OTHERS_EXECUTE (ordinal 8), so rw-r--r-- sums to 256+128+32+4 = 420, octal 0644.
            val mode = Files.getPosixFilePermissions(path, NOFOLLOW_LINKS).sumOf { 1 shl (8 - it.ordinal) }
            putArchiveEntry(entry(name, mode, link, path))
            // A zip keeps a symlink's target as the entry's data, while tar holds it in linkName;
            // directories and links get no file body.
            if (link != null && this is ZipArchiveOutputStream) write(link.toByteArray())
            else if (link == null && !name.endsWith("/")) Files.copy(path, this)
            closeArchiveEntry()
        }
    }
}
