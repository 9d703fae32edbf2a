/*
 * Declares an empty internal TypeHolder subclass with String and Type arguments.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class SiteConfigSpecialInlinedReqAndConvertClosure : TypeHolder<String, Type>() {
}
