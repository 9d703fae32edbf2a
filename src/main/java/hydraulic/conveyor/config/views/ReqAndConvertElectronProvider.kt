package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertElectronProvider<T, D>(private val thisReqAndConvert: Config, private val type: Type,
                                  private val convert: (Any) -> D) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ElectronConfig> {
        val s = property.name.trimStart('_').toKebabCase()
        val raw = ConfigReaders.read(thisReqAndConvert, s, type) ?:
            throw ConfigException.Missing(thisReqAndConvert.origin(), s)

        return ReqAndConvertElectronValue(try {
            convert(raw)
        } catch (e: Exception) {
            throw ConfigException.BadValue(
                thisReqAndConvert.getValue(s).origin(), s,
                e.message ?: "$s failed validation (${e.javaClass.simpleName})", e)
        })
    }
}
