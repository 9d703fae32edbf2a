package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** The name Debian gives the architecture, in control files, Contents indexes and apt repositories. */
val CPUArchitecture.debianName: String get() = when (this) {
    CPUArchitectures.AARCH64 -> "arm64"
    CPUArchitectures.X86 -> "i386"
    CPUArchitectures.ARM7 -> "armhf"
    else -> identifier
}
