/*
 * Finds a task's dependencies by reflection. It looks at each non-static, non-synthetic,
 * accessible field of its class and superclasses, and takes any value that is a BuildTask other
 * than the task itself. It also nulls optional fields whose task can't run. Extra data sits in a
 * weak map, so it goes with the task.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

internal object TaskFields {
    private val extras = WeakHashMap<BuildTask, MutableMap<String, Any>>()

    private fun fields(task: BuildTask): Sequence<Field> =
        generateSequence<Class<*>>(task.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && it.trySetAccessible() }

    fun dependencies(task: BuildTask) =
        TaskDependencies(fields(task).mapNotNull { it.get(task) as? BuildTask }.filterTo(LinkedHashSet()) { it !== task })

    fun dropUnavailableOptionals(task: BuildTask, unavailability: (BuildTask) -> BuildTask.Unavailable?) {
        for (field in fields(task).filter { it.isAnnotationPresent(OptionalDependency::class.java) }) {
            val dependency = field.get(task) as? BuildTask ?: continue
            // Once the field is null, the task drops out of later dependencies results.
            if (unavailability(dependency) != null) field.set(task, null)
        }
    }

    fun extraData(task: BuildTask): MutableMap<String, Any> = synchronized(extras) { extras.getOrPut(task) { ConcurrentHashMap() } }
}
