package hydraulic.factory.tasks.cached

import hydraulic.diskcache.sha256Hex
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.taskName
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import java.nio.file.Path

/**
 * A task built once per distinct key into a [hydraulic.diskcache.DiskCache] entry, on first use of its result. The key
 * folds in each dependency's summary, so a change upstream gives every task downstream a new entry.
 */
abstract class CachedBuildTask<T>(build: Build, private val cacheFormat: Int = 1) :
    BuildTaskWithResult<T>, Summarizable, Progress.Trackable, Gettable, DiskCacheable<T> {
    private val context = build

    override val version: Int get() = cacheFormat

    override var progressTracker: Progress.Consumer = IgnoreProgress

    open val progressReportBase: ProgressReport? get() = ProgressReport(displayName)

    /** What [dependency] contributes to this task's key. */
    open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()

    private val fullKey: String
        get() = "Task: ${javaClass.name}\nVersion: $version\n\n$cacheKey\n\n" +
            dependencies.map { "${taskName(it)}: ${summarizeDependency(it)}" }.sorted().joinToString("\n")

    override fun summarize(): String = sha256Hex(fullKey)

    @Volatile private var building: Path? = null

    private val entry: Path by lazy {
        context.cache.get(fullKey) { dir ->
            building = dir
            try {
                progressReportBase?.let(progressTracker::accept)
                Shell(dir).use { shell ->
                    shell.trackProgressWith(progressTracker)
                    build(shell)
                }
            } finally {
                building = null
            }
        }
    }

    /** A new shell on the entry being built. */
    fun shell(): Shell = Shell(checkNotNull(building) { "$displayName isn't building" })

    override val pathToGet: Path get() = entry

    private val loaded: T by lazy { loadFrom(entry) }
    override val result: T get() = loaded

    /** A cache entry for a piece of this task's work, kept across rebuilds of the task. */
    fun get(key: String, fill: (Path) -> Unit): Path = context.cache.get("${javaClass.name}\n$key", fill)
}
