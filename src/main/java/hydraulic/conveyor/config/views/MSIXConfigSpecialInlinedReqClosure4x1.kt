/*
 * Named empty TypeHolder subclass with String and Type type arguments.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class MSIXConfigSpecialInlinedReqClosure4x1 : TypeHolder<String, Type>()
