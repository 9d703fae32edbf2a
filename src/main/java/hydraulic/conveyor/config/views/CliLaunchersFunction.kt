/*
 * Turns the app.jvm.cli setting into a list of launcher descriptions. It accepts three shapes: an
 * object keyed by executable name, a single class-name string, or a list of class-name strings.
 * Each shape becomes a Config that is wrapped in JVMConfig.Launcher. The JVMConfig passed in
 * supplies the origin used in every error and derives exe names from class names. Any other value
 * type, or a wrongly typed entry, raises ConfigException.BadValue.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

import hydraulic.config.ConfigUtilities

internal class CliLaunchersFunction(val config: JVMConfig) :
    (ConfigValue) -> List<JVMConfig.Launcher> {
  override fun invoke(value: ConfigValue): List<JVMConfig.Launcher> {
    if (value.valueType() == ConfigValueType.OBJECT) {
      // Format is:
      //
      // {
      //   exe-name { ...launcher settings... }
      // }
      val map = value as ConfigObject
      // An empty object yields an empty list, and the launchers follow the object's entry order.
      return map.entries.map { (key, value) ->
        if (value.valueType() != ConfigValueType.OBJECT)
          // Errors point at config.initialOrigin rather than at the offending value's own origin.
          throw ConfigException.BadValue(config.initialOrigin, "app.jvm.cli",
              "When an object, keys must map to objects.")

        val launcher: Config = (value as ConfigObject).toConfig()
        // The map key becomes the launcher's exe-name, so { foo { main-class = a.B } } yields a
        // launcher whose exe-name is "foo".
        val launcher2 = ConfigUtilities.withValue(launcher, "exe-name", key)
        JVMConfig.Launcher(launcher2)
      }
    } else if (value.valueType() == ConfigValueType.STRING) {
      // Format is just a single class name, from which the exe name is derived.
      val map = mapOf(
          "main-class" to value.unwrapped() as String,
          "exe-name" to config.classNameToExeName(value.unwrapped() as String)
      )
      return listOf(JVMConfig.Launcher(ConfigFactory.parseMap(map)))
    } else if (value.valueType() == ConfigValueType.LIST) {
      // Format is a list of class names, from which the exe names are derived.
      return (value as ConfigList).map { value ->
        if (value.valueType() != ConfigValueType.STRING)
          // Entries are checked one by one, so a non-string anywhere aborts the whole list; an
          // empty list yields no launchers.
          throw ConfigException.BadValue(config.initialOrigin, "app.jvm.cli", "Must be a list of class name strings.")
        val map = mapOf(
            "main-class" to value.unwrapped() as String,
            "exe-name" to config.classNameToExeName(value.unwrapped() as String)
        )
        JVMConfig.Launcher(ConfigFactory.parseMap(map))
      }
    } else {
      throw ConfigException.BadValue(config.initialOrigin, "app.jvm.cli", "Must be an object, a class name or list of class names.")
    }
  }
}
