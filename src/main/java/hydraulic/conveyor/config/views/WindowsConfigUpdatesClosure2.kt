/*
 * Converts the windows.updates config value into a WindowsConfig.Updates. An object value is
 * wrapped as its own config, and null yields no settings. The two string presets map to fixed
 * settings, and any other value type or string raises a UserError.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError

internal object WindowsConfigUpdatesClosure2: (ConfigValue) -> WindowsConfig.Updates? {
    override fun invoke(value: ConfigValue): WindowsConfig.Updates? {
        return when {
            value.valueType() == ConfigValueType.OBJECT -> WindowsConfig.UpdatesImpl((value as ConfigObject).toConfig())
            value.valueType() == ConfigValueType.NULL -> null
            // This check comes after the OBJECT and NULL cases, so lists, numbers and booleans end
            // up here, and only strings reach the else branch.
            value.valueType() != ConfigValueType.STRING -> throw UserError("The windows.updates key should be one of: \"background\", \"aggressive\", null or an object.")
            else -> {
                // Matching is exact and case-sensitive, so a value such as "Background" falls
                // through to the error.
                when (value.unwrapped() as String) {
                    "background" -> object : WindowsConfig.Updates {
                        override val launchCheckFrequency: Int? = null
                        override val blockStart: Boolean = false
                        override val prompt: Boolean = false
                    }
                    "aggressive" -> object : WindowsConfig.Updates {
                        override val launchCheckFrequency: Int = 0
                        override val blockStart: Boolean = true
                        override val prompt: Boolean = true
                    }
                    else -> throw UserError("Unknown windows.update mode ${value.unwrapped()}, should be either \"background\" or \"aggressive\"")
                }
            }
        }
    }
}
