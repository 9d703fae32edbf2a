package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

interface Build {
    val cache: DiskCache

    /** The directory relative input paths resolve against: where the config file is. */
    val originDirectory: Path

    fun resolvePath(originTask: BuildTask?, path: String): Path
    fun taskByName(name: String): BuildTask
    fun taskByNameOrNull(name: String): BuildTask?
}
