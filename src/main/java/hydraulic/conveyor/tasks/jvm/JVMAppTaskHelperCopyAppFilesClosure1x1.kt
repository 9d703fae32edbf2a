/*
 * Builds a log message saying that a JAR is skipped because jlink already included it.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class JVMAppTaskHelperCopyAppFilesClosure1x1(private val jar: Path) : () -> String {
    override fun invoke(): String = "Skipping JAR because it's been jlinked in: $jar"
}
