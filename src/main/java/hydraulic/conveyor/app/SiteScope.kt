/*
 * Declares an injection scope annotation whose module needs only BaseScope from outside.
 */
package hydraulic.conveyor.app

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class])
annotation class SiteScope
