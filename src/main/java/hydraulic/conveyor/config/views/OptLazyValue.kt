package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class `LinuxConfig$special$$inlined$opt$default$1$3`<in T, V>(private val thisOpt: Config, private val path: String) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? =
        ConfigReaders.read(thisOpt, path, `LinuxConfig$special$$inlined$opt$default$1$3$1`().type)
}
