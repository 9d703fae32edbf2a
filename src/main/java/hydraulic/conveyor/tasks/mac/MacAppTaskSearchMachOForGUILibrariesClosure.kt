/*
 * Lazily builds the trace line that pairs an executable with one library it loads.
 */
package hydraulic.conveyor.tasks.mac

import java.nio.file.Path

internal class MacAppTaskSearchMachOForGUILibrariesClosure(private val exe: Path, private val name: String) : () -> String {
    override fun invoke(): String = "$exe: load $name"
}
