/*
 * Matches file names ending in .dll or .exe, ignoring case; for example, App.EXE matches.
 */
package hydraulic.conveyor.tasks.win

import java.nio.file.Path

internal object WindowsAppTaskFindAllCodeFilesClosure1x1 : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean =
        path.fileName.toString().lowercase().let { fileName -> fileName.endsWith(".dll") || fileName.endsWith(".exe") }
}
