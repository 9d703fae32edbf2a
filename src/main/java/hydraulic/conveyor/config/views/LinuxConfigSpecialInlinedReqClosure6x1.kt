/*
 * TypeHolder subclass fixed to LinuxConfig.AppStream for the required AppStream read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LinuxConfigSpecialInlinedReqClosure6x1 : TypeHolder<LinuxConfig.AppStream, Type>()
