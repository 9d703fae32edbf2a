package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject

import hydraulic.conveyor.mac.ConfigAsPList

internal object MacPlistFunction : (ConfigObject) -> String {
  override fun invoke(value: ConfigObject): String {
    return ConfigAsPList.asApplePList(value, 4)
  }
}
