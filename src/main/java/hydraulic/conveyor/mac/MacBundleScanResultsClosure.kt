/*
 * Walks a bundle's contentRoot and fills the collections passed in by the caller: nested bundles,
 * Mach-O binary paths, and results.resources keyed by path relative to the root. A directory that
 * forms a nested bundle is recorded and its subtree skipped, so its contents never enter this
 * bundle's resources. Directories whose rules resolve to OMIT are pruned. Files are stored with
 * their rule-derived mode unless that mode is OMIT. Symlinks are stored as SYMLINK without rules
 * or binary detection.
 */
package hydraulic.conveyor.mac

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

class MacBundleScanResultsClosure internal constructor(
    private val bundle: MacBundle,
    private val nestedBundles: ArrayList<MacBundle>,
    private val results: MacBundle.ScanResults,
    private val macBinaries: ArrayList<Path>
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        val path = dir.relativeTo(bundle.contentRoot)
        // The root relativises to an empty path, so it continues without rules or nested-bundle
        // checks.
        if (path.toString().isBlank()) {
            // Don't consider the root.
            return FileVisitResult.CONTINUE
        }

        // Only direct children of the root, or directories whose parent's UNIX form is a listed
        // location, are tested; a direct child such as X.app has a null parent and qualifies. A
        // directory named runtime is never treated as a nested bundle.
        if ((MacBundle.locationsForNestedBundles.contains(path.parent?.let { with(bundle) { it.asUNIX } }) || path.parent == null) && path.name != "runtime") {
            // A null result means the directory is not a bundle, so it falls through to rule
            // evaluation.
            val nestedBundle = MacBundle.fromOrNull(dir)
            if (nestedBundle != null) {
                Logger.trace { "Located nested bundle: $nestedBundle" }
                nestedBundles.add(nestedBundle)
                return FileVisitResult.SKIP_SUBTREE
            }
        }

        val (relpath, mode) = results.applyRulesForPath(path, dir)
        if (mode == MacBundle.FileMode.OMIT) {
            Logger.trace { "Skipping $relpath" }
            return FileVisitResult.SKIP_SUBTREE
        }

        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Add the file to our results as long as it isn't dropped by any instruction.
        val path = file.relativeTo(bundle.contentRoot)

        // Don't examine symlinks.
        if (Files.isSymbolicLink(file)) {
            // This is recorded before any rule is applied, so rules cannot omit a symlink.
            results.resources[path] = MacBundle.FileMode.SYMLINK
            return FileVisitResult.CONTINUE
        }

        val unix = with(bundle) { file.asUNIX }

        // Find all the Mach-O binaries.
        if (unix.endsWith(".dylib") || unix.endsWith(".jnilib") || results.hasMachOHeader(file)) {
            // Detection runs before rule evaluation, so a file that rules later omit still appears
            // in macBinaries.
            macBinaries.add(file)
        }

        val pathMode = results.applyRulesForPath(path, file)

        if (pathMode.second != MacBundle.FileMode.OMIT) {
            // Files with an OMIT mode are left out of resources entirely.
            results.resources[path] = pathMode.second
        }

        return FileVisitResult.CONTINUE
    }
}
