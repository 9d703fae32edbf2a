/*
 * A TypeHolder subclass with the type arguments Config and Type and no body.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WindowsConfigManifestsSpecialInlinedReqAndConvertClosure : TypeHolder<Config, Type>()
