/*
 * Declares an injection scope annotation whose module needs MachineScope and MacConfig from
 * outside.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.MacConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, MacConfig::class])
annotation class MacScope
