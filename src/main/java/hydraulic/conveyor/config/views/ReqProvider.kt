package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqProvider<T, D>(private val thisReq: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, URI> {
        val s = property.name.trimStart('_').toKebabCase()
        val raw = ConfigReaders.read(thisReq, s, ReqType().getType()) ?:
            throw ConfigException.Missing(thisReq.origin(), s)
        return ReqValue(raw)
    }
}
