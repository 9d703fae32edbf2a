/*
 * Builds a log message listing the JNI library file names in the list's default bracketed form.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class JVMAppTaskHelperHandleNativeLibrariesClosure2(private val libsForMachine: List<Path>) : () -> String {
    override fun invoke(): String =
        "JNI libraries: " + libsForMachine.map { it.fileName }
}
