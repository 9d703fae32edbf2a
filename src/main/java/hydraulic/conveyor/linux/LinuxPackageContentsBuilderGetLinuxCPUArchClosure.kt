/*
 * Supplies the debug message for an ELF machine code with no architecture mapping.
 */
package hydraulic.conveyor.linux

import net.fornwall.jelf.ElfFile

internal class LinuxPackageContentsBuilderGetLinuxCPUArchClosure(private val elfFile: ElfFile) : () -> String {
    override fun invoke() = "Unknown ELF architecture code: ${elfFile.e_machine}"
}
