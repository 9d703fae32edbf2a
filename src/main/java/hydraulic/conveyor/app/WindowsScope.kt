/*
 * Injection scope for Windows beans, requiring machine scope and WindowsConfig.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.WindowsConfig
import io.avaje.inject.InjectModule
import jakarta.inject.Scope

@Scope
@InjectModule(requires = arrayOf(MachineScope::class, WindowsConfig::class))
annotation class WindowsScope
