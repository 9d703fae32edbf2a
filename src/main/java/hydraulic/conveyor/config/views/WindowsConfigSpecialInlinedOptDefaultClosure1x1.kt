/*
 * A TypeHolder subclass with type arguments Boolean and Type.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class WindowsConfigSpecialInlinedOptDefaultClosure1x1 : TypeHolder<Boolean, Type>()
