/*
 * An immutable set of tasks. plus returns a new set, or this one for null, and ofNotNull drops
 * nulls while keeping argument order.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class TaskDependencies(private val tasks: Set<BuildTask>) : Set<BuildTask> by tasks {
    operator fun plus(task: BuildTask?): TaskDependencies = if (task == null) this else TaskDependencies(tasks + task)
    operator fun plus(other: TaskDependencies?): TaskDependencies = if (other == null) this else TaskDependencies(tasks + other)

    companion object {
        fun ofNotNull(vararg tasks: BuildTask?) = TaskDependencies(tasks.filterNotNullTo(LinkedHashSet()))
    }
}
