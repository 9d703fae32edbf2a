/*
 * Subclassing TypeHolder with ConfigValue lets an instance's type serve as the Type argument when
 * reading a raw config value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WindowsConfigSpecialInlinedOptAndConvertClosure : TypeHolder<ConfigValue, Type>()
