/*
 * TypeHolder subclass fixed to Set<out String>, used by the required set read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LinuxConfigSpecialInlinedReqClosure5x1 : TypeHolder<Set<out String>, Type>()
