package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.utils.error.UserError
import java.nio.file.Path

/**
 * The task's name on the command line: its class name without `Task`, in kebab case (`WindowsMSIXTask` is
 * `windows-msix`).
 */
fun taskName(task: BuildTask): String = task.javaClass.simpleName.removeSuffix("Task").toKebabCase()

/**
 * A [Build] over the tasks [tasks] lists. Where several tasks have the same name, the ones with a `display-label`
 * (`for macOS ARM`) are named with it (`mac-app-macos-arm`), the one without keeps the plain name.
 */
class BasicBuild(
    override val originDirectory: Path,
    override val cache: DiskCache,
    private val tasks: () -> Collection<BuildTask>
) : Build {
    private val byName: Map<String, BuildTask> by lazy {
        tasks().groupBy(::taskName).flatMap { (name, group) ->
            group.map { task ->
                val label = task.extraData["display-label"]?.toString()?.takeIf { group.size > 1 }
                (if (label == null) name else "$name-" + label.removePrefix("for ").lowercase().replace(' ', '-')) to task
            }
        }.toMap()
    }

    override fun resolvePath(originTask: BuildTask?, path: String): Path = originDirectory.resolve(path)

    override fun taskByNameOrNull(name: String): BuildTask? = byName[name]

    override fun taskByName(name: String): BuildTask = taskByNameOrNull(name)
        ?: throw UserError("There is no task called '$name'. The tasks are:\n" + byName.keys.sorted().bulletedList())
}
