/*
 * Exposes a signing and update config block as typed properties, each bound through a delegate on
 * the same Config object; sparkleFramework is converted into an InputDefinition, and notarization
 * is the only nullable entry. The two Path getters resolve the certificate and signing-key entries
 * through getFilePath.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import hydraulic.config.getFilePath
import hydraulic.config.opt
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import java.nio.file.Path

class MacConfig(private val obj: Config) : KeyConfig {
    // Each value is read from the config path named after its property, in kebab-case.
    override val signingKey: String by obj.req()
    override val certificate: String by obj.req()
    val infoPlist: ConfigObject by obj.req()
    val updates: String by obj.req()
    val sign: Boolean by obj.req()
    val entitlementsPlist: ConfigObject by obj.req()
    
    val sparkleOptions: ConfigObject by obj.req()
    /**
     * The non-null assertion turns a null result from fromConfigValue into a NullPointerException.
     */
    val sparkleFramework: InputDefinition by obj.reqAndConvert { value: ConfigValue -> InputDefinition.fromConfigValue(value)!! }

    val injectSparkleLoader: Boolean by obj.req()
    val notarization: Notarization? by obj.opt()
    
    class Notarization(obj: Config) {
        val appSpecificPassword: String by obj.req()
        val teamID: String by obj.req()
        val appleID: String by obj.req()
    }
    
    /**
     * Computed on every access, not cached.
     */
    override val certificateAsPath: Path get() = getFilePath(obj, "certificate")
    override val signingKeyAsPath: Path get() = getFilePath(obj, "signing-key")
}
