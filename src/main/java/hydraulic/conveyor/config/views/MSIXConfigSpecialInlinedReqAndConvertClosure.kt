/*
 * Declares a reusable TypeHolder subclass fixed to String and Any.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

class MSIXConfigSpecialInlinedReqAndConvertClosure : TypeHolder<String, Any>()
