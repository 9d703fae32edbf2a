/*
 * Renders the Thymeleaf template download.html once per requested language code, with the same
 * parameters each time, and returns the HTML keyed by that code. Templates come from the given
 * directory when one is passed, otherwise from the classpath package. Either way the resolver adds
 * the .html suffix and reads UTF-8.
 */
package hydraulic.conveyor.tasks

import hydraulic.utils.error.UserError

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.HashMap
import java.util.Locale

import kotlin.io.path.absolutePathString
import kotlin.io.path.isDirectory

import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import org.thymeleaf.exceptions.TemplateProcessingException
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver
import org.thymeleaf.templateresolver.FileTemplateResolver

/** Renders the download.html template once for each language code. */
class DownloadPageGenerator(private val templatesDirectory: Path? = null) {
    private val engine = TemplateEngine()
    private val resolver: AbstractConfigurableTemplateResolver =
        if (templatesDirectory != null) {
            // A path that is not a directory fails here with IllegalArgumentException, when the
            // generator is built rather than when a page is generated.
            require(templatesDirectory.isDirectory())

            FileTemplateResolver().apply {
                // The trailing slash is needed because the resolver joins prefix, name and suffix
                // directly, e.g. "/t/" + "download" + ".html".
                prefix = "${templatesDirectory.absolutePathString()}/"
            }
        } else {
            ClassLoaderTemplateResolver().apply {
                prefix = "hydraulic/conveyor/tasks/"
            }
        }

    init {
        resolver.suffix = ".html"
        resolver.characterEncoding = StandardCharsets.UTF_8.name()
        engine.setTemplateResolver(resolver)
    }

    fun generate(params: DownloadPageParams): Map<String, String> {
        try {
            val map = HashMap<String, String>()
            for (langCode in params.languageCodes) {
                val ctx = Context(Locale.forLanguageTag(langCode))
                ctx.setVariable("data", params)
                // Only the Context locale differs between passes. A repeated language code renders
                // again and overwrites the earlier map entry.
                val result = engine.process("download", ctx)
                map[langCode] = result
            }
            return map
        } catch (e: UserError) {
            throw e
        } catch (e: TemplateProcessingException) {
            throw UserError("Bad syntax in download.html template", e)
        }
    }
}
