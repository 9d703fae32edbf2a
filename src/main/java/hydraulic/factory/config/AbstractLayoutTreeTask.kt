/*
 * Builds a cached directory from the inputs a subclass registers with the import functions during
 * calculateImports. The input list is fixed on its first read. It then feeds both the cache key
 * and build. The key lists each local file's size and modification time, so an edit changes the
 * key. Build downloads or copies each input into the shell's directory.
 */
package hydraulic.factory.config

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * A tree made of imported inputs: local files, directories and globs, and URLs. Archives are extracted with their single
 * root directory stripped; remap rules filter what's copied.
 */
abstract class AbstractLayoutTreeTask(build: Build, version: Int = 1) : CachedTreeTask(build, version) {
    private val context = build

    /** If set, a build that imports nothing fails. */
    var zeroImportsAreAnError: Boolean = true

    /**
     * Collects what the import functions register; imports copies it once calculateImports has
     * run.
     */
    private val added = ArrayList<InputDefinition>()
    /**
     * Lazy, so calculateImports runs at most once, on whichever of hasImports, usesNetwork,
     * cacheKey or build reads it first; anything added after that is not seen.
     */
    private val imports: List<InputDefinition> by lazy { calculateImports(); added.toList() }

    /** Reads the config and calls the import functions. Runs once, on first use. */
    protected abstract fun calculateImports()

    protected fun importFromInputDefinitions(defs: Collection<InputDefinition>) {
        added += defs
    }

    /**
     * The URL is kept as text in from, and includes become its remap rules.
     */
    protected fun importURL(uri: URI, includes: List<String> = emptyList()) {
        added += InputDefinition(uri.toString(), remap = includes)
    }

    fun hasImports(): Boolean = imports.isNotEmpty()

    override val usesNetwork: Boolean get() = imports.any { it.url != null }

    override val cacheKey: String
        get() = buildString {
            for (import in imports) {
                appendLine(import)
                // For a local input the key also gets every path walked below each source, sorted,
                // with its size (blank for directories) and modification time; a URL input adds
                // only its definition line.
                if (import.url == null) for (source in sources(import)) Files.walk(source).use { walk ->
                    walk.sorted().filter { it.exists() }.forEach { appendLine("  $it ${if (it.isDirectory()) "" else it.fileSize()} ${it.getLastModifiedTime()}") }
                }
            }
        }

    /** The files and directories a local import names: a path, or a glob. */
    private fun sources(import: InputDefinition): List<Path> {
        val path = context.resolvePath(this, import.from)
        // With no glob character the path is used as it is and must exist; otherwise its
        // forward-slash form goes to the shell's ls, run in the origin directory.
        val matches = if (import.from.none { it in "*?[{" }) listOf(path).filter { it.exists() }
            else Shell(context.originDirectory).use { it.ls(path.invariantSeparatorsPathString) }
        // An input that matches nothing fails the build rather than importing less.
        UserError.verify(matches.isNotEmpty(), "The input ${import.from} matched nothing (looked for $path).")
        return matches
    }

    @OptIn(ExperimentalPathApi::class)
    override fun build(shell: Shell) {
        // Scratch holds downloads and unpacked archives and is deleted however the loop ends.
        val scratch = Files.createTempDirectory("imports")
        try {
            for (import in imports) {
                // A URL is fetched into scratch and gives one source; a local input gives its
                // matches.
                val sources = import.url?.let { url -> listOf(shell.cd(scratch) { shell.wget(url) }) } ?: sources(import)
                // The remap rules, joined one per line, apply only to this import's copies and are
                // cleared after it.
                shell.copyOptions.remapSpec = if (import.remap.isEmpty()) null else RemapSpec(import.remap.joinToString("\n"))
                for (source in sources) {
                    // Only files ending in .zip, .tar.gz or .tgz are unpacked, and only when
                    // extract is true; directories are copied as they are.
                    val isArchive = import.extract && !source.isDirectory() && listOf(".zip", ".tar.gz", ".tgz").any { source.name.endsWith(it) }
                    // Every archive unpacks into the same scratch/extracted directory, which is
                    // removed after copying so the next archive starts empty.
                    val tree = if (isArchive) scratch.resolve("extracted").also { extracted ->
                        shell.extractOptions.skipSingleRoot = true
                        shell.unzip(source, extracted)
                    } else source
                    // Without a to, files land at the root of the output.
                    shell.cp(tree, import.to ?: ".")
                    if (isArchive) tree.deleteRecursively()
                }
                shell.copyOptions.remapSpec = null
            }
        } finally {
            scratch.deleteRecursively()
        }
        // Checked on the output directory itself, so inputs that matched but copied nothing still
        // fail when zeroImportsAreAnError is set.
        UserError.verify(!zeroImportsAreAnError || shell.dir().listDirectoryEntries().isNotEmpty(),
            "Nothing was imported for $displayName: check the inputs in your config.")
    }
}
