/*
 * Exposes the Windows section of a Typesafe Config as typed properties, each bound to the wrapped
 * Config through the imported delegate helpers, with nested types for the manifest and update
 * sub-sections. The path getters work from the "signing-key" and "certificate" entries, and
 * EXEConfig.render produces the final manifest text from codePage.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import java.nio.file.Path

class WindowsConfig(private val obj: Config) : KeyConfig {
    val manifests: Manifests by obj.req()
    val console: Boolean? by obj.opt<Boolean>()
    val startOnLogin: Boolean by obj.req<Boolean>()

    /** If enabled, the outputted binary will be digitally signed */
    val sign: Boolean by obj.req<Boolean>()

    override val signingKey: String by obj.req<String>()
    override val certificate: String by obj.req<String>()
    /**
     * This getter has no backing field, so ConfigReaders.getFilePath runs again on every read of
     * this property, and the same holds for certificateAsPath.
     */
    override val signingKeyAsPath: Path
        get() = ConfigReaders.getFilePath(obj, "signing-key")

    override val certificateAsPath: Path
        get() = ConfigReaders.getFilePath(obj, "certificate")

    val timestampingServer: String by obj.req<String>()

    val updates: Updates? by obj.optAndConvert(WindowsConfigUpdatesClosure2)

    class Manifests(obj: Config) {
        val msix: MSIXConfig by obj.reqAndConvert(::MSIXConfig)
        val exe: EXEConfig by obj.reqAndConvert(::EXEConfig)
        val validate: Boolean by obj.req()

        class EXEConfig(obj: Config) {
            private val content: String by obj.req()
            val codePage: String by obj.req()
            // Handles the marker comment by codePage. "host" leaves the content unchanged, and
            // "UTF-8" inserts an activeCodePage element. Any other value, such as "1252", prints a
            // warning and inserts that value anyway. String.replace swaps every copy of the
            // marker, and text without a marker comes back unchanged.
            fun render(): String = content
                .let {
                    when (codePage) {
                        "host" -> it

                        "UTF-8" -> it.replace("<!-- Code page insertion point -->",
                            "<ws3:activeCodePage>UTF-8</ws3:activeCodePage>")

                        else -> {
                            PrintUtils.printWarning("Code page '$codePage' is only supported on Windows 11.")
                            it.replace("<!-- Code page insertion point -->","<ws3:activeCodePage>${codePage}</ws3:activeCodePage>")
                        }
                    }
                }
        }
    }

    interface Updates {
        val launchCheckFrequency: Int?
        val blockStart: Boolean
        val prompt: Boolean
    }

    class UpdatesImpl(obj: Config) : Updates {
        /**
         * This nullable value goes through its own converter, while the two Boolean properties
         * below use req() with no converter.
         */
        override val launchCheckFrequency: Int? by obj.optAndConvert(WindowsConfigUpdatesImplLaunchCheckFrequencyClosure2)
        override val blockStart: Boolean by obj.req()
        override val prompt: Boolean by obj.req()
    }
}
