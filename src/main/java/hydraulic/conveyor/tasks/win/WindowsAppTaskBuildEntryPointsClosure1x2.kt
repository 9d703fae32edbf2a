/*
 * Converts a path to its toString form for use as text.
 */
package hydraulic.conveyor.tasks.win

import java.nio.file.Path

internal object WindowsAppTaskBuildEntryPointsClosure1x2 : (Path) -> String {
    override fun invoke(path: Path): String = path.toString()
}
