/*
 * Turns one relative path element into text for joining with /.
 */
package hydraulic.conveyor.win

import java.nio.file.Path

internal object MSIXBuilderPathsClosure2x1 : (Path) -> String {
    override fun invoke(p: Path): String = p.toString()
}
