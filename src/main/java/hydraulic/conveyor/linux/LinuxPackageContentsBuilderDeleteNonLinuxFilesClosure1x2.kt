/*
 * Logs and deletes each ELF file that the non-Linux scan finds; a failed delete throws.
 */
package hydraulic.conveyor.linux

import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

internal object LinuxPackageContentsBuilderDeleteNonLinuxFilesClosure1x2 : (Path) -> Unit {
    override fun invoke(p: Path) {
        Logger.debug("Deleting ELF file ${p.fileName} because it is not intended for Linux")
        Files.delete(p)
    }
}
