/*
 * Builds the info message, only when it is logged, for an executable that receives libconveyor.
 */
package hydraulic.conveyor.tasks.mac

import java.nio.file.Path

internal class MacAppTaskInjectSparkleClosure2(private val exe: Path) : () -> String {
    override fun invoke(): String =
        "${exe.fileName} uses Cocoa, injecting libconveyor"
}
