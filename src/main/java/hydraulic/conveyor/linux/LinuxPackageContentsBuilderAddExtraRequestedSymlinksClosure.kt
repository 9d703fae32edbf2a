/*
 * Supplies the debug message naming a requested symlink's path and its target after any Windows
 * rewriting.
 */
package hydraulic.conveyor.linux

import java.nio.file.Path

internal class LinuxPackageContentsBuilderAddExtraRequestedSymlinksClosure(private val namePath: Path, private val fixedTarget: String) : () -> String {
    override fun invoke() = "Creating requested symlink $namePath -> $fixedTarget"
}
