/*
 * Builds a log message with the number of native libraries being moved, the library directory
 * relative to the shell's directory, and a bulleted list of each library's file name.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell

import java.nio.file.Path

internal class JVMAppTaskHelperHandleNativeLibrariesClosure1x1(
    private val libs: List<Path>,
    private val shell: Shell,
    private val libDir: Path
) : () -> String {
    override fun invoke(): String = "Moving ${libs.size} native libraries to the JVM library directory ${shell.dir().relativize(libDir)}:\n" +
        libs.map { it.fileName }.bulletedList()
}
