/*
 * Declares an injection scope annotation built on BaseScope, whose module also needs the Machine,
 * OperatingSystem and CPUArchitecture to be provided externally.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, Machine::class, OperatingSystem::class, CPUArchitecture::class])
annotation class MachineScope
