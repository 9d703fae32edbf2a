package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class `LinuxConfig$special$$inlined$req$5$1` : TypeHolder<Set<out String>, Type>()
