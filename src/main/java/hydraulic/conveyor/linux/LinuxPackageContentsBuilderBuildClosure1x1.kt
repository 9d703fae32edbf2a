/*
 * Supplies the debug message logged before group write bits are removed.
 */
package hydraulic.conveyor.linux

import java.nio.file.Path

internal class LinuxPackageContentsBuilderBuildClosure1x1(private val dir: Path) : () -> String {
    override fun invoke() = "Setting permissions in $dir"
}
