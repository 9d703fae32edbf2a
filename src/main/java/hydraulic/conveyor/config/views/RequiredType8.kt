/*
 * Declares a named TypeHolder subclass fixed to Boolean and Any.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

class RequiredType8 : TypeHolder<Boolean, Any>()
