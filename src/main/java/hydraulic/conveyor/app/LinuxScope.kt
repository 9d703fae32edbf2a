/*
 * Declares an injection scope annotation whose module needs MachineScope, CLibrary, LinuxMachine
 * and LinuxConfig to be provided from outside it.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.config.views.LinuxConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, CLibrary::class, LinuxMachine::class, LinuxConfig::class])
annotation class LinuxScope
