package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class `LinuxConfig$special$$inlined$opt$default$1`<T, V>(private val preread: Boolean, private val thisOpt: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, V?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>,
    ): ReadOnlyProperty<T, V?> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()
        return if (preread)
            `LinuxConfig$special$$inlined$opt$default$1$2`(ConfigReaders.read(thisOpt, path, `LinuxConfig$special$$inlined$opt$default$1$1`().type)) else
            `LinuxConfig$special$$inlined$opt$default$1$3`(thisOpt, path)
    }
}
