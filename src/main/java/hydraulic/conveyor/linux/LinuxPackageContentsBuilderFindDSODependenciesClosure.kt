/*
 * Supplies the debug message counting and naming the Linux ELF files found.
 */
package hydraulic.conveyor.linux

import java.nio.file.Path

internal class LinuxPackageContentsBuilderFindDSODependenciesClosure(private val elfFiles: Set<Path>) : () -> String {
    override fun invoke() = "${elfFiles.size} ELF files found: ${elfFiles.joinToString { it.fileName.toString() }}"
}
