package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import java.nio.file.Path

/** A task whose result is the directory it built. */
abstract class CachedTreeTask(build: Build, version: Int = 1) : CachedBuildTask<Path>(build, version), SummarizablePathTask {
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry
    override val pathToGet: Path get() = result
}
