/*
 * Maps AMD64 to "x64" and AARCH64 to "arm64"; any other architecture throws
 * UnsupportedOperationException.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

val CPUArchitecture.microsoftName: String get() = when {
    this == CPUArchitectures.AMD64 -> "x64"
    this == CPUArchitectures.AARCH64 -> "arm64"
    else -> throw UnsupportedOperationException("No mapping to Microsoft's name for $this")
}
