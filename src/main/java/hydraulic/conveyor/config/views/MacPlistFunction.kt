/*
 * Wraps the plist extension so a config object can be passed wherever a function producing Apple
 * plist text is expected.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject

import hydraulic.conveyor.mac.asApplePList

internal object MacPlistFunction : (ConfigObject) -> String {
  override fun invoke(value: ConfigObject): String {
    return value.asApplePList(4)
  }
}
