/*
 * Returns the HTTPServerConfig captured at construction on every access. It never consults config
 * again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredHttpServerConfigValue<in T, out V>(
    private val value: HTTPServerConfig,
) : ReadOnlyProperty<T, HTTPServerConfig> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>,
    ): HTTPServerConfig {
        return value
    }
}
