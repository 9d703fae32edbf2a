package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.builds.taskName
import hydraulic.diskcache.sha256Hex
import hydraulic.shell.Shell
import java.util.ResourceBundle

interface BuildTask : Summarizable {
    /** Writes the task's output into `shell.dir()`. */
    fun build(shell: Shell)

    /** The tasks held in this task's fields. */
    val dependencies: TaskDependencies get() = TaskFields.dependencies(this)

    /** Why this task can't run here, or null. Drops unavailable optional dependencies, then passes on a required one's. */
    val unavailability: Unavailable?
        get() {
            TaskFields.dropUnavailableOptionals(this) { it.unavailability }
            return dependencies.firstNotNullOfOrNull { it.unavailability }
        }

    /** Annotations the host program puts on a task, like `display-label`. */
    val extraData: MutableMap<String, Any> get() = TaskFields.extraData(this)

    val displayName: String get() = listOfNotNull(taskName(this), extraData["display-label"]).joinToString(" ")

    fun description(translations: ResourceBundle?): String = displayName

    val usesNetwork: Boolean get() = false

    override fun summarize(): String = sha256Hex(javaClass.name + dependencies.map { it.summarize() }.sorted())

    open class Unavailable(val message: String) {
        override fun toString() = message
    }

    class DisabledByConfiguration(val configKey: String, message: String? = null) :
        Unavailable(message ?: "Disabled by the config key $configKey")
}
