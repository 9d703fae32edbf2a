/*
 * Declares an avaje-inject custom scope whose module requires AppConfig and ConveyorBuild.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.AppConfig
import io.avaje.inject.InjectModule
import jakarta.inject.Scope

@Scope
@InjectModule(requires = [AppConfig::class, ConveyorBuild::class])
annotation class BaseScope
