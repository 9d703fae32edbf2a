package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.TaskFields
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

/**
 * Builds [task] and the tasks it depends on, dependencies first, cached tasks through the build's cache. Unavailable
 * optional dependencies are dropped first; if [task] or a task it needs is unavailable, that's a [UserError].
 * Returns the path to hand to the user, if the task has one.
 */
fun runTask(task: BuildTask, tracker: Progress.Consumer = IgnoreProgress): Path? {
    val runner = TaskRunner(tracker)
    runner.unavailability(task)?.let { reason ->
        val hint = if (reason is BuildTask.DisabledByConfiguration && reason.configKey !in reason.message) " (see ${reason.configKey})" else ""
        throw UserError("Can't build ${task.displayName}: ${reason.message}$hint")
    }
    runner.build(task)
    return (task as? Gettable)?.pathToGet ?: (task as? BuildTaskWithResult<*>)?.result as? Path
}

private class TaskRunner(private val tracker: Progress.Consumer) {
    private val unavailabilities = HashMap<BuildTask, BuildTask.Unavailable?>()
    private val visiting = HashSet<BuildTask>()
    private val built = HashSet<BuildTask>()

    /** The task's own unavailability, or that of a task it needs. */
    fun unavailability(task: BuildTask): BuildTask.Unavailable? {
        if (task in unavailabilities) return unavailabilities[task]
        check(visiting.add(task)) { "Tasks depend on each other in a cycle through ${task.displayName}" }
        TaskFields.dropUnavailableOptionals(task, ::unavailability)
        val result = task.unavailability ?: task.dependencies.firstNotNullOfOrNull(::unavailability)
        visiting.remove(task)
        unavailabilities[task] = result
        return result
    }

    @OptIn(ExperimentalPathApi::class)
    fun build(task: BuildTask) {
        if (!built.add(task)) return
        task.dependencies.forEach(::build)
        if (task is CachedBuildTask<*>) {
            task.progressTracker = tracker
            task.result
        } else {
            val dir = Files.createTempDirectory("task")
            try {
                Shell(dir).use(task::build)
            } finally {
                dir.deleteRecursively()
            }
        }
    }
}
