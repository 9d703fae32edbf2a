/*
 * Turns the app.jvm.gui config value into a JVMConfig.Launcher, accepting either a bare main-class
 * string or a full launcher object.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

internal class GuiLauncherConverter(val outer: JVMConfig) : (ConfigValue) -> JVMConfig.Launcher {
    override fun invoke(value: ConfigValue): JVMConfig.Launcher {
        // A string such as "app.Main" becomes a one-key config {main-class = "app.Main"}.
        return if (value.valueType() == ConfigValueType.STRING)
            JVMConfig.Launcher(ConfigFactory.parseMap(mapOf("main-class" to value.unwrapped())))
        else if (value.valueType() == ConfigValueType.OBJECT) {
            JVMConfig.Launcher((value as ConfigObject).toConfig())
        } else {
            // Lists, numbers, booleans and nulls are rejected, with the error pinned to the outer
            // config's initial origin.
            throw ConfigException.BadValue(outer.initialOrigin, "app.jvm.gui", "Must be either a string or object.")
        }
    }
}
