package hydraulic.shell

import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.grabbag.fingerprint
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.*
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.*
import kotlin.io.path.*

private typealias ModeChange = (Set<PosixFilePermission>) -> Set<PosixFilePermission>

/**
 * File and process operations relative to a working directory, in the manner of a Unix shell. Paths given as strings
 * or relative paths resolve against [dir]; results are absolute. Closing it deletes the files made by [temporaryFile].
 */
class Shell(dir: Path) : AutoCloseable, Progress.Trackable {
    // Kept absolute and normalized so that results are absolute and comparisons such as the one in
    // wget hold.
    private var cwd: Path = dir.toAbsolutePath().normalize()
    private val temporaryFiles = mutableListOf<Path>()

    enum class SymlinkFollowing { ALWAYS_FOLLOW, NEVER_FOLLOW }
    enum class MarkType { METADATA }
    enum class HardLinkDiskUsageMode { INCLUDED }

    class RunOptions {
        var logWarningOnFailure: Boolean = true
    }

    class CopyOptions {
        var remapSpec: RemapSpec? = null
    }

    class ExtractOptions {
        var skipSingleRoot: Boolean = false
    }

    /** Values forced onto every entry that [tar] writes. */
    class TarOptions {
        var userID: Long? = null
        var groupID: Long? = null
        var mtime: Instant? = null
    }

    class HttpException(val statusCode: Int, message: String) : IOException(message)

    val runOptions = RunOptions()
    val copyOptions = CopyOptions()
    val extractOptions = ExtractOptions()
    val tarOptions = TarOptions()

    /** Whether [chmod] and [tar] follow symbolic links. [cp] and [hardLink] always reproduce links as links. */
    var symLinkFollowing = SymlinkFollowing.ALWAYS_FOLLOW

    /** The level at which each operation and each line of command output is logged. */
    var loggingLevel: Level = Level.DEBUG

    override var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    fun trackProgressWith(c: Progress.Consumer) {
        progressTracker = c
    }

    fun dir(): Path = cwd

    val fs: FileSystem get() = cwd.fileSystem

    fun path(p: String): Path = cwd.resolve(p).normalize()
    // This resolves the path's string form, so a Path from another filesystem is read in cwd's
    // filesystem rather than raising a provider mismatch. An absolute path stays as it is.
    private fun abs(p: Path): Path = cwd.resolve(p.toString()).normalize()

    operator fun Path.div(s: String): Path = resolve(s)
    operator fun Path.div(p: Path): Path = resolve(p)
    @JvmName("chmodExt") fun Path.chmod(fileMode: String, dirMode: String) = chmod(this, fileMode, dirMode)
    fun Path.readLines(): List<String> = Files.readAllLines(this)
    @JvmName("writeExt") fun Path.write(text: String) { writeText(text) }

    private fun log(level: Level = loggingLevel, message: () -> String) {
        when (level) {
            Level.TRACE -> Logger.trace(message)
            Level.DEBUG -> Logger.debug(message)
            Level.INFO -> Logger.info(message)
            Level.WARN -> Logger.warn(message)
            Level.ERROR -> Logger.error(message)
            Level.OFF -> {}
        }
    }

    // region Directories
    /** Changes the working directory, creating it if missing. */
    fun cd(p: Path) {
        cwd = abs(p).createDirectories()
        log { "cd $cwd" }
    }

    fun cd(p: String) = cd(Path.of(p))

    /** Runs [block] in another working directory (created if missing), then restores the current one. */
    fun <T> cd(p: Path, block: () -> T): T {
        val old = cwd
        cd(p)
        try {
            return block()
        } finally {
            cwd = old
        }
    }

    fun <T> cd(p: String, block: () -> T): T = cd(Path.of(p), block)

    /** Like `mkdir -p`. */
    fun mkdir(p: Path): Path = abs(p).createDirectories()
    fun mkdir(p: String): Path = mkdir(Path.of(p))
    // endregion

    // region Files
    fun exists(p: Path): Boolean = abs(p).exists(LinkOption.NOFOLLOW_LINKS)
    fun exists(p: String): Boolean = exists(Path.of(p))

    fun read(p: Path): String = abs(p).readText()
    fun read(p: String): String = read(Path.of(p))

    fun write(p: Path, bytes: ByteArray): Path = abs(p).also {
        log { "write $it" }
        it.parent.createDirectories()
        it.writeBytes(bytes)
    }

    fun write(p: Path, text: String): Path = write(p, text.toByteArray())
    fun write(p: String, text: String): Path = write(Path.of(p), text)
    fun write(p: String, bytes: ByteArray): Path = write(Path.of(p), bytes)

    /** Like `rm -rf`: a missing path is fine, and symbolic links are deleted rather than followed. */
    fun rm(p: Path) {
        val target = abs(p)
        if (!target.exists(LinkOption.NOFOLLOW_LINKS)) return
        log { "rm $target" }
        // The walk lists each directory before its contents, so reversing it deletes children
        // first and every directory is empty by the time it is deleted.
        walk(target).asReversed().forEach { it.deleteExisting() }
    }

    fun rm(p: String) = rm(Path.of(p))

    private fun walk(root: Path, follow: Boolean = false, maxDepth: Int = Int.MAX_VALUE): List<Path> =
        (if (follow) Files.walk(root, maxDepth, FileVisitOption.FOLLOW_LINKS) else Files.walk(root, maxDepth)).use { it.toList() }

    private fun Path.relativeString(root: Path) = root.relativize(this).invariantSeparatorsPathString

    /**
     * Copies recursively. A file copied to an existing directory goes inside it; a directory's contents are merged
     * into [dest], which is created if missing. Modes are kept, links are copied as links, existing files are replaced
     * and [CopyOptions.remapSpec] is applied.
     */
    fun cp(src: Path, dest: Path) = copy(src, dest, link = false)
    fun cp(src: Path, dest: String) = cp(src, Path.of(dest))

    /** Like [cp], but each file is hard linked where the filesystem allows. */
    fun hardLink(src: Path, dest: Path) = copy(src, dest, link = true)
    fun hardLink(src: Path, dest: String = ".") = hardLink(src, Path.of(dest))

    private fun copy(src: Path, dest: Path, link: Boolean) {
        // A link to a directory is swapped for its real path so that the walk descends into it.
        // Links found below it are still reproduced as links.
        val source = abs(src).let { if (it.isSymbolicLink() && it.isDirectory()) it.toRealPath() else it }
        var target = abs(dest)
        log { "${if (link) "hardLink" else "cp"} $source $target" }
        if (!source.isDirectory()) {
            if (target.isDirectory()) target = target.resolve(source.name)
            target.parent.createDirectories()
            copyFile(source, target, link)
            return
        }
        val remap = copyOptions.remapSpec
        for (entry in walk(source)) {
            // A null from remap leaves that entry out. The root's own empty path is never
            // remapped.
            val rel = entry.relativeString(source).let { if (remap != null && it.isNotEmpty()) remap.remap(it) else it } ?: continue
            val to = if (rel.isEmpty()) target else target.resolve(rel)
            when {
                entry.isSymbolicLink() -> {
                    // A file or link already at the destination is replaced. A non-empty directory
                    // there makes the delete throw.
                    to.deleteIfExists()
                    to.parent.createDirectories()
                    to.createSymbolicLinkPointingTo(entry.readSymbolicLink())
                }
                // An existing directory is kept, which is what merges contents. COPY_ATTRIBUTES
                // copies only the directory itself with its mode and times, not its contents.
                entry.isDirectory() -> if (!to.isDirectory()) {
                    // The root can be the filesystem root, which has no parent.
                    to.parent?.createDirectories()
                    Files.copy(entry, to, StandardCopyOption.COPY_ATTRIBUTES)
                }
                else -> copyFile(entry, to.also { it.parent.createDirectories() }, link)
            }
        }
    }

    private fun copyFile(source: Path, target: Path, link: Boolean) {
        if (source.isSymbolicLink()) {
            target.deleteIfExists()
            target.createSymbolicLinkPointingTo(source.readSymbolicLink())
            return
        }
        if (link) {
            // A hard link can only be created where nothing exists yet.
            target.deleteIfExists()
            try {
                target.createLinkPointingTo(source)
                return
            } catch (e: IOException) {
                // IOException covers cases such as a link across devices.
                // UnsupportedOperationException covers filesystems without hard links. Both fall
                // back to a copy.
                Logger.trace { "Hard link from $target to $source failed, copying instead: $e" }
            } catch (e: UnsupportedOperationException) {
                Logger.trace { "Hard link from $target to $source failed, copying instead: $e" }
            }
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
    }

    /** Renames or moves, creating parents. Into an existing directory a file goes inside, and a directory's contents are merged. */
    fun mv(src: Path, dest: Path) {
        val source = abs(src)
        var target = abs(dest)
        log { "mv $source $target" }
        if (target.isDirectory()) {
            // A directory moved onto an existing directory is merged into it rather than nested
            // inside. NOFOLLOW makes a link to a directory move as a single item.
            if (source.isDirectory(LinkOption.NOFOLLOW_LINKS)) return moveInto(source, target)
            target = target.resolve(source.name)
        }
        target.parent.createDirectories()
        move(source, target)
    }

    fun mv(src: Path, dest: String) = mv(src, Path.of(dest))
    fun mv(src: String, dest: String) = mv(Path.of(src), Path.of(dest))

    private fun moveInto(source: Path, target: Path) {
        for (child in source.listDirectoryEntries()) {
            val to = target.resolve(child.name)
            // Merging happens only when both sides are real directories; anything else replaces
            // what is at the destination.
            if (child.isDirectory(LinkOption.NOFOLLOW_LINKS) && to.isDirectory(LinkOption.NOFOLLOW_LINKS)) moveInto(child, to) else move(child, to)
        }
        // By now every child has been moved out, so the directory is empty.
        source.deleteExisting()
    }

    private fun move(source: Path, target: Path) {
        try {
            // REPLACE_EXISTING cannot replace a non-empty directory either, so that case also
            // takes the copy-and-delete path.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            // Across filesystems a non-empty directory can't be moved in one step.
            copy(source, target, link = false)
            rm(source)
        }
    }
    // endregion

    // region Listing
    /** The children of the working directory. */
    fun ls(): List<Path> = ls(".")

    fun ls(pattern: Path): List<Path> = ls(pattern.invariantSeparatorsPathString)

    /**
     * The children of a directory, or else the paths matching a glob relative to the working directory (`*`, `?`,
     * `{a,b}`, `**`, where `**` followed by a slash matches zero or more directories). Sorted and absolute.
     */
    fun ls(pattern: String): List<Path> {
        val components = pattern.split('/')
        val fixed = components.takeWhile { c -> c.none { it in "*?{[" } }
        // An absolute pattern whose first component is already a glob, such as "/tmp*", splits
        // into an empty first component and must start at "/".
        val base = path(fixed.joinToString("/").ifEmpty { if (pattern.startsWith("/")) "/" else "." })
        // With no glob, a directory is listed, an existing file comes back alone, and a missing
        // path gives an empty list.
        if (fixed.size == components.size) return if (base.isDirectory()) base.listDirectoryEntries().sorted() else listOfNotNull(base.takeIf { it.exists() })
        if (!base.isDirectory()) return emptyList()
        val rest = components.drop(fixed.size)
        val regex = globToRegex(rest.joinToString("/"))
        val depth = if (rest.any { "**" in it }) Int.MAX_VALUE else rest.size
        return walk(base, maxDepth = depth).filter { it != base && regex.matches(it.relativeString(base)) }.sorted()
    }

    /** The regular files under the working directory whose relative path matches [glob], sorted and absolute. */
    fun find(glob: String): List<Path> {
        val regex = globToRegex(glob)
        // Links are not followed, so a link to a file is never a match.
        return walk(cwd).filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) && regex.matches(it.relativeString(cwd)) }.sorted()
    }

    /** A drawing of the tree under [p]; with [posix] each entry shows its mode. Symbolic links aren't descended into. */
    fun tree(p: Path = dir(), posix: Boolean = false): String {
        val root = abs(p)
        val sb = StringBuilder()
        fun line(path: Path, prefix: String, label: String) {
            // posix needs a filesystem with POSIX modes; elsewhere reading the mode throws.
            if (posix) sb.append(PosixFilePermissions.toString(path.getPosixFilePermissions(LinkOption.NOFOLLOW_LINKS))).append(' ')
            sb.append(prefix).append(if (path.isSymbolicLink()) "$label -> ${path.readSymbolicLink()}" else label).append('\n')
        }
        fun children(dir: Path, indent: String) {
            // Entries are sorted by name so the drawing is the same on every run.
            val entries = dir.listDirectoryEntries().sortedBy { it.name }
            entries.forEachIndexed { i, child ->
                val last = i == entries.lastIndex
                line(child, indent + if (last) "└── " else "├── ", child.name)
                if (child.isDirectory(LinkOption.NOFOLLOW_LINKS)) children(child, indent + if (last) "    " else "│   ")
            }
        }
        line(root, "", root.name)
        if (root.isDirectory(LinkOption.NOFOLLOW_LINKS)) children(root, "")
        return sb.toString().trimEnd()
    }

    /** Total size in bytes of the regular files under [p]. */
    fun du(p: Path, hardLinks: HardLinkDiskUsageMode): Long =
        walk(abs(p)).filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.sumOf { it.fileSize() }
    // endregion

    // region Modes and metadata
    fun annotateWithPosix(): Boolean = "posix" in fs.supportedFileAttributeViews()

    /**
     * Recursively sets the mode of the regular files under [p] to [fileMode] and of the directories to [dirMode]. A
     * mode is octal (`755`), symbolic (`+x`, `u+rw,g-w`) or nine letters (`rw-r--r--`); `""` leaves it unchanged.
     * Does nothing where the filesystem has no POSIX modes.
     */
    fun chmod(p: Path, fileMode: String, dirMode: String) = chmod(p, parseMode(fileMode), parseMode(dirMode))
    fun chmod(p: String, fileMode: String, dirMode: String) = chmod(Path.of(p), fileMode, dirMode)

    /** As the other forms, with fixed modes; an empty set leaves the mode unchanged. */
    fun chmod(p: Path, fileMode: Set<PosixFilePermission>, dirMode: Set<PosixFilePermission>) =
        chmod(p, fileMode.takeIf { it.isNotEmpty() }?.let(::fixedMode), dirMode.takeIf { it.isNotEmpty() }?.let(::fixedMode))

    private fun chmod(p: Path, fileMode: ModeChange?, dirMode: ModeChange?) {
        // Where there are no POSIX modes, nothing is done and no error is raised.
        if (!annotateWithPosix()) return
        val follow = symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW
        log { "chmod $p" }
        for (entry in walk(abs(p), follow)) {
            val change = when {
                // isDirectory and isRegularFile follow links, so without this skip a link's target
                // would take the mode.
                !follow && entry.isSymbolicLink() -> null
                entry.isDirectory() -> dirMode
                entry.isRegularFile() -> fileMode
                else -> null
            } ?: continue
            // Symbolic clauses work from the current mode; fixed modes ignore it.
            entry.setPosixFilePermissions(change(entry.getPosixFilePermissions()))
        }
    }

    private fun parseMode(mode: String): ModeChange? {
        if (mode.isEmpty()) return null
        // For example, "644".toInt(8) is 420, which gives rw-r--r--.
        if (mode.matches(Regex("[0-7]{3}"))) return fixedMode(modeFromBits(mode.toInt(8)))
        if (mode.matches(Regex("([r-][w-][x-]){3}"))) return fixedMode(PosixFilePermissions.fromString(mode))
        // Each comma-separated clause looks like "u+rw" or "go-w". A bad clause throws here,
        // before any file is touched.
        val clauses = mode.split(',').map { Regex("([ugoa]*)([-+=])([rwx]*)").matchEntire(it) ?: throw IllegalArgumentException("Unrecognised mode: $mode") }
        return { current ->
            clauses.fold(current) { set, clause ->
                val (who, op, what) = clause.destructured
                // No class, or 'a', means all of u, g and o, which become indexes 0, 1 and 2.
                val classes = (if (who.isEmpty() || 'a' in who) "ugo" else who).map { "ugo".indexOf(it) }
                // PosixFilePermission is declared owner, group, others, each as read, write,
                // execute. So "g" and "w" give 1*3+1 = 4, GROUP_WRITE.
                val named = classes.flatMap { c -> what.map { PosixFilePermission.values()[c * 3 + "rwx".indexOf(it)] } }.toSet()
                when (op) {
                    "+" -> set + named
                    "-" -> set - named
                    else -> set - classes.flatMap { c -> PosixFilePermission.values().slice(c * 3..c * 3 + 2) }.toSet() + named
                }
            }
        }
    }

    private fun fixedMode(mode: Set<PosixFilePermission>): ModeChange = { mode }

    /** The mode of [p], or an empty set where the filesystem has no POSIX modes. */
    fun readMode(p: Path): Set<PosixFilePermission> = if (annotateWithPosix()) abs(p).getPosixFilePermissions() else emptySet()

    /**
     * A user-defined extended attribute holding UTF-8 text, or null when missing. Where the filesystem has no user
     * attributes the value lives in a sidecar file `.<name>.<attribute>` beside [p].
     */
    fun xattr(p: Path, name: String): String? {
        val path = abs(p)
        // Where there is no user attribute view, a missing sidecar file means the attribute is
        // unset.
        val view = userAttributes(path) ?: return sidecar(path, name).takeIf { it.exists() }?.readText()
        if (name !in view.list()) return null
        // The position after read is the byte count, and the String constructor decodes those
        // bytes as UTF-8.
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        return String(buffer.array(), 0, buffer.position())
    }

    /** Sets an attribute that [xattr] reads; null removes it. */
    fun xattr(p: Path, name: String, value: String?) {
        val path = abs(p)
        val view = userAttributes(path)
        when {
            view == null -> if (value == null) sidecar(path, name).deleteIfExists() else sidecar(path, name).writeText(value)
            value == null -> if (name in view.list()) view.delete(name)
            else -> view.write(name, ByteBuffer.wrap(value.toByteArray()))
        }
    }

    // Getting the file store needs p to exist; a missing path throws NoSuchFileException.
    private fun userAttributes(p: Path): UserDefinedFileAttributeView? =
        if (Files.getFileStore(p).supportsFileAttributeView(UserDefinedFileAttributeView::class.java)) p.fileAttributesView() else null

    // For example, "a.txt" with "mark.x" is stored as ".a.txt.mark.x".
    private fun sidecar(p: Path, name: String) = p.resolveSibling(".${p.name}.$name")

    /** Tags [p] with [name], recording the state of the tree under it so that [modifiedSinceMark] can tell if it changed. */
    fun mark(p: String, name: String, type: MarkType) = xattr(path(p), "mark.$name", treeState(path(p)))

    fun marked(p: Path, name: String): Boolean = xattr(p, "mark.$name") != null

    /** Whether anything under [p] was added, removed or changed since [mark]; [ifUnmarked] when it has no such mark. */
    fun modifiedSinceMark(p: Path, name: String, ifUnmarked: Boolean): Boolean {
        val recorded = xattr(p, "mark.$name") ?: return ifUnmarked
        return recorded != treeState(abs(p))
    }

    // This is a digest of the sorted relative paths, with size and modified millis for regular
    // files. Contents are not read, so an edit that keeps both size and time goes unseen. The root
    // itself is left out.
    private fun treeState(root: Path): String = (MessageDigest.getInstance("SHA-256").digest(
        walk(root).filter { it != root }.sorted().joinToString("\n") {
            if (it.isRegularFile(LinkOption.NOFOLLOW_LINKS)) "${it.relativeString(root)} ${it.fileSize()} ${it.getLastModifiedTime().toMillis()}" else it.relativeString(root)
        }.toByteArray()
    )).toHexString()
    // endregion

    // region Digests
    /** Lowercase hex digest of the file, by a [MessageDigest] algorithm name, or `"fingerprint"` for [Path.fingerprint]. */
    fun hash(p: Path, algorithm: String): String =
        if (algorithm == "fingerprint") abs(p).fingerprint() else MessageDigest.getInstance(algorithm).digest(abs(p).readBytes()).toHexString()

    fun sha256(p: Path): String = hash(p, "SHA-256")

    fun base64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    // endregion

    // region Archives and downloads
    /** Writes the contents of [src] to [dest], compressed as its name says: `.tar`, `.tar.gz` or `.tar.xz`. */
    fun tar(src: Path, dest: Path) {
        val root = abs(src)
        val out = abs(dest)
        val follow = symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW
        log { "tar $root -> $out" }
        out.parent.createDirectories()
        // Closing the tar stream closes the compressor and this file stream along with it.
        val raw = out.outputStream().buffered()
        val compressed = when {
            // The choice follows the suffix only; any name ending in neither ".gz" nor ".xz" is
            // written uncompressed.
            out.name.endsWith(".gz") -> GzipCompressorOutputStream(raw)
            out.name.endsWith(".xz") -> XZCompressorOutputStream(raw)
            else -> raw
        }
        TarArchiveOutputStream(compressed).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            // POSIX (PAX) headers hold names, user ids and sizes too large for the plain tar
            // fields.
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
            // Entries are sorted by relative path so the order doesn't depend on the walk. A
            // directory name sorts before its contents.
            for (file in walk(root, follow).filter { it != root }.sortedBy { it.relativeString(root) }) {
                val name = file.relativeString(root)
                val entry = when {
                    !follow && file.isSymbolicLink() -> TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK).apply { linkName = file.readSymbolicLink().toString() }
                    // The trailing slash is what marks the entry as a directory.
                    file.isDirectory() -> TarArchiveEntry("$name/")
                    else -> TarArchiveEntry(name).apply { size = file.fileSize() }
                }
                if (annotateWithPosix() && !entry.isSymbolicLink)
                    // Only the low nine permission bits (0x1FF, octal 777) are replaced; the file
                    // type bits set by the entry stay.
                    entry.mode = (entry.mode and 0x1FF.inv()) or modeBits(file.getPosixFilePermissions())
                // Tar times are kept in whole seconds.
                entry.setModTime(FileTime.from((tarOptions.mtime ?: file.getLastModifiedTime().toInstant()).truncatedTo(ChronoUnit.SECONDS)))
                tarOptions.userID?.let { entry.setUserId(it) }
                tarOptions.groupID?.let { entry.setGroupId(it) }
                tar.putArchiveEntry(entry)
                // Only regular files get a body. It must be exactly the size set above, or closing
                // the entry throws.
                if (!entry.isDirectory && !entry.isSymbolicLink) file.inputStream().use { it.transferTo(tar) }
                tar.closeArchiveEntry()
            }
        }
    }

    /**
     * Extracts a zip or a (gzip or xz compressed) tar into [dest], recognising the format by its first bytes. Modes and
     * symbolic links are kept. With [ExtractOptions.skipSingleRoot] a single top-level directory is left out.
     */
    fun unzip(archive: Path, dest: Path) {
        val source = abs(archive)
        val target = abs(dest).createDirectories()
        log { "unzip $source -> $target" }
        // Extracting into a folder inside the target keeps the path checks to one root, and later
        // moves stay on the same filesystem.
        val tmp = Files.createTempDirectory(target, ".extract")
        val modes = mutableListOf<Pair<Path, Int>>()
        fun extract(name: String, mode: Int, isDirectory: Boolean, linkTarget: String?, hardLinkTarget: String?, write: (Path) -> Unit) {
            // After normalizing, each path must stay under tmp; "../x" is rejected.
            fun inside(path: Path) = path.normalize().also { if (!it.startsWith(tmp)) throw IOException("$source holds $name, which points outside the folder it is extracted to") }
            val to = inside(tmp.resolve(name))
            to.parent.createDirectories()
            when {
                isDirectory -> to.createDirectories()
                // A symbolic link target is checked relative to the link's own folder. An absolute
                // target resolves to itself and is therefore rejected.
                linkTarget != null -> to.createSymbolicLinkPointingTo(Path.of(linkTarget).also { inside(to.resolveSibling(it)) })
                // A hard link target names another entry, relative to the archive root.
                hardLinkTarget != null -> to.createLinkPointingTo(inside(tmp.resolve(hardLinkTarget)))
                else -> write(to)
            }
            // A mode of zero means none was recorded, as for zip entries from other platforms, so
            // the default mode stays.
            if (linkTarget == null && (mode and 0x1FF) != 0) modes += to to mode
        }
        val magic = source.inputStream().use { it.readNBytes(6) }
        // Zip files start with "PK".
        if (magic.size >= 4 && magic[0] == 'P'.code.toByte() && magic[1] == 'K'.code.toByte()) {
            ZipFile.builder().setPath(source).get().use { zip: ZipFile ->
                for (e in zip.entries) {
                    val unix = e.platform == ZipArchiveEntry.PLATFORM_UNIX
                    // Files.copy won't overwrite, so an archive that repeats a file name fails
                    // here.
                    extract(e.name, if (unix) e.unixMode else 0, e.isDirectory, if (e.isUnixSymlink) zip.getUnixSymlink(e) else null, null) { to -> zip.getInputStream(e).use { Files.copy(it, to) } }
                }
            }
        } else {
            val raw = source.inputStream().buffered()
            val input = when {
                // Gzip starts 1f 8b and xz starts fd '7'; anything else is read as a plain tar.
                magic[0] == 0x1f.toByte() && magic[1] == 0x8b.toByte() -> GzipCompressorInputStream(raw)
                magic[0] == 0xfd.toByte() && magic[1] == '7'.code.toByte() -> XZCompressorInputStream(raw)
                else -> raw
            }
            TarArchiveInputStream(input).use { tar ->
                generateSequence { tar.nextEntry }.forEach { e ->
                    extract(e.name, e.mode, e.isDirectory, e.linkName.takeIf { e.isSymbolicLink }, e.linkName.takeIf { e.isLink }) { to -> Files.copy(tar, to) }
                }
            }
        }
        val children = tmp.listDirectoryEntries()
        // The root is skipped only when the single top-level entry is a real directory.
        val root = if (extractOptions.skipSingleRoot && children.size == 1 && children[0].isDirectory(LinkOption.NOFOLLOW_LINKS)) children[0] else tmp
        moveInto(root, target)
        // Modes after moving, innermost first, so that read-only directories were still writable while filling and moving them.
        if (annotateWithPosix())
            // Modes were recorded against tmp paths, so each is mapped through the chosen root
            // into target. The root itself is skipped.
            for ((path, mode) in modes.asReversed()) if (path != root && path.startsWith(root)) target.resolve(root.relativize(path)).setPosixFilePermissions(modeFromBits(mode))
        // moveInto has already deleted root; when root was a child of tmp, tmp is now empty. rm
        // ignores a missing path.
        rm(tmp)
    }

    /**
     * Downloads into the working directory, following redirects, and returns the file. Its name comes from the
     * `Content-Disposition` header or the last segment of the final URL. `file:` URLs are copied.
     */
    fun wget(url: URI): Path {
        log { "wget $url" }
        val (name, length, input) = if (url.scheme == "file") {
            val file = Path.of(url)
            Triple(file.name, file.fileSize(), file.inputStream())
        } else {
            val response = httpClient.send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() !in 200..299) {
                response.body().close()
                throw HttpException(response.statusCode(), "HTTP ${response.statusCode()} fetching $url")
            }
            val disposition = response.headers().firstValue("Content-Disposition").orElse("")
            // Without a Content-Disposition name, the last segment of the URI after redirects is
            // used.
            val name = Regex("filename=\"?([^\";]+)").find(disposition)?.groupValues?.get(1) ?: response.uri().path.substringAfterLast('/')
            // The length is -1 when the server sends no Content-Length.
            Triple(name, response.headers().firstValueAsLong("Content-Length").orElse(-1), response.body())
        }
        val file = cwd.resolve(name).normalize()
        // The name must be a single plain name in cwd. "../x", "a/b" and an empty name (from a URL
        // ending in "/") all fail here.
        if (file.parent != cwd) {
            input.close()
            throw IOException("The file name $name given for $url is not a name in $cwd")
        }
        withProgress(input, progressTracker, ProgressReport("Downloading $name", length, 0, Progress.Units.BYTES)).use {
            Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING)
        }
        return file
    }

    fun wget(url: String): Path = wget(URI(url))
    // endregion

    // region Processes
    /**
     * Runs a command line in the working directory. Tokens are separated by whitespace and may be quoted with `'` or
     * `"`; a relative program path resolves against the working directory. Output (stdout and stderr) goes where the
     * redirections say: `>arg:N` adds each line to the N-th (from 1) of [args], a `MutableList<String>`, and
     * `>log:LEVEL` logs it at that level; without any, lines are logged at [loggingLevel].
     */
    operator fun invoke(command: String, vararg args: Any?) {
        // Quoted and unquoted parts that touch form one token; for example, a'b c' gives "ab c".
        val tokens = Regex("""(?:'[^']*'|"[^"]*"|[^\s'"]+)+""").findAll(command)
            .map { token -> token.value.replace(Regex("""'([^']*)'|"([^"]*)"""")) { it.groupValues[1] + it.groupValues[2] } }.toList()
        // Redirections are recognised anywhere in the line and never reach the program.
        val (redirects, argv) = tokens.partition { it.startsWith(">arg:") || it.startsWith(">log:") }
        val sinks = redirects.map<String, (String) -> Unit> { r ->
            val (kind, value) = r.removePrefix(">").split(':', limit = 2)
            // Indexes start at 1. An argument that is not a list fails the cast, and an unknown
            // level name makes Level.valueOf throw.
            @Suppress("UNCHECKED_CAST")
            if (kind == "arg") (args[value.toInt() - 1] as MutableList<String>).let { list -> { line -> list.add(line) } }
            else Level.valueOf(value.uppercase()).let { level -> { line -> log(level) { line } } }
        }.ifEmpty { listOf({ line: String -> log { line } }) }
        // A relative program path with a slash is resolved to a file under the working directory.
        // A bare name is left for the PATH lookup.
        val program = argv.first().let { if ('/' in it && !Path.of(it).isAbsolute) path(it).toString() else it }
        val output = mutableListOf<String>()
        // All output is also kept, so a failure can report its last lines.
        val exitCode = exec(listOf(program) + argv.drop(1), null) { line -> output += line; sinks.forEach { it(line) } }
        if (exitCode != 0) throw failed(command, exitCode, output)
    }

    /**
     * Runs [cmd] as it is, without a shell. Its stdout goes to [stdout] if given; [onOutput] then receives each line
     * of that file, else each line of output as it comes.
     */
    fun run(vararg cmd: String, stdout: Path? = null, exitCodeFn: (Int) -> Boolean = { it == 0 }, onOutput: ((String) -> Unit)? = null) {
        val output = mutableListOf<String>()
        val exitCode = exec(cmd.toList(), stdout?.let(::abs)) { line ->
            output += line
            // When stdout goes to a file, the lines seen here are stderr, and they are only
            // logged.
            if (stdout == null) onOutput?.invoke(line) else log { line }
        }
        if (!exitCodeFn(exitCode)) throw failed(cmd.joinToString(" "), exitCode, output)
        // The file is read only after the process has exited, so it holds all of the output.
        if (stdout != null && onOutput != null) abs(stdout).readLines().forEach(onOutput)
    }

    /** Quotes [p] for use inside a `sh -c` command line. */
    fun cmd(p: Path): String = "'" + abs(p).toString().replace("'", "'\\''") + "'"

    // Runs the process, calling onLine for each line of its output (stderr only, when stdout goes to a file).
    private fun exec(argv: List<String>, stdout: Path?, onLine: (String) -> Unit): Int {
        log { "Running: ${argv.joinToString(" ")}" }
        val builder = ProcessBuilder(argv).directory(cwd.toFile())
        // Without a file, stderr is merged into stdout so that one reader drains everything and
        // the process can't stall on a full stderr pipe.
        if (stdout != null) builder.redirectOutput(stdout.toFile()) else builder.redirectErrorStream(true)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw SubprocessFailed("Could not start ${argv.first()}: ${e.message}", cause = e)
        }
        // Closing stdin gives end of input to a program that reads it, so it doesn't wait forever.
        process.outputStream.close()
        (if (stdout != null) process.errorStream else process.inputStream).bufferedReader().useLines { lines -> lines.forEach(onLine) }
        // Waiting only after the output is drained keeps the process from blocking on a full pipe.
        return process.waitFor()
    }

    private fun failed(command: String, exitCode: Int, output: List<String>): SubprocessFailed {
        // The message keeps just the last 20 output lines.
        val message = "Command failed with exit code $exitCode: $command" + output.takeLast(20).joinToString("") { "\n  $it" }
        if (runOptions.logWarningOnFailure) Logger.warn(message)
        return SubprocessFailed(message, exitCode)
    }
    // endregion

    /** A new empty file that [close] deletes. */
    fun temporaryFile(name: String): Path = Files.createTempFile(name, null).also { synchronized(temporaryFiles) { temporaryFiles.add(it) } }

    override fun close() {
        // The same lock as temporaryFile, so a file added during close is either deleted or kept
        // for a later close.
        synchronized(temporaryFiles) {
            temporaryFiles.forEach { it.deleteIfExists() }
            temporaryFiles.clear()
        }
    }

    private companion object {
        /**
         * One client is shared by every Shell. NORMAL follows redirects except from HTTPS to HTTP.
         */
        val httpClient: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

        /**
         * OWNER_READ has ordinal 0 and maps to bit 8 (octal 400). So rw-r--r-- gives 256+128+32+4
         * = 420, which is octal 644.
         */
        fun modeBits(perms: Set<PosixFilePermission>): Int = perms.sumOf { 1 shl (8 - it.ordinal) }

        fun modeFromBits(mode: Int): Set<PosixFilePermission> = PosixFilePermission.values().filter { mode and (1 shl (8 - it.ordinal)) != 0 }.toSet()
    }
}
