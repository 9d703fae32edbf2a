/*
 * Builds a log message of the add-opens flags inferred from jdeps, separated by spaces.
 */
package hydraulic.conveyor.tasks.jvm

internal class JVMAppTaskHelperAutoOpensClosure(private val addOpensFromJDeps: List<String>) : () -> String {
    override fun invoke(): String = "Inferred flags from jdeps: " + addOpensFromJDeps.joinToString(" ")
}
