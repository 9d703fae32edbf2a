package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class `LinuxConfig$special$$inlined$req$6$1` : TypeHolder<LinuxConfig.AppStream, Type>()
