/*
 * Checks an MSIX manifest string against the XSD schemas listed in
 * XSDSchemas.namespaceToSchemaResource and returns the manifest unchanged if it passes. All mapped
 * schemas are compiled into one validator, and imports between schemas are resolved through the
 * same map. A SAXParseException from validation becomes a UserError that quotes the failing
 * manifest line. sourceOfString wraps each in-memory string as a StreamSource that carries a name
 * as its public id.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.logSlowOp
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError

import java.io.StringReader
import java.net.URI

import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

import org.tinylog.kotlin.Logger
import org.w3c.dom.ls.LSResourceResolver
import org.xml.sax.SAXParseException

/**
 * Validates the given XML MSIX manifest file against the Microsoft schemas.
 */
fun validateMSIXManifest(manifest: String): String {
    Logger.debug { "Validating MSIX manifest:\n$manifest" }

    // Create and prime the schema validator.
    val validator = logSlowOp("Loading XSD schemas for manifest validation") {
        SchemaFactory.newDefaultInstance().apply {
            // Namespaces found in the map are served through LSInputImpl. Returning null for any
            // other namespace leaves resolution to the factory's default handling.
            resourceResolver = LSResourceResolver { _, namespaceURI, _, _, _ ->
                val schemaResourcePath = XSDSchemas.namespaceToSchemaResource[URI(namespaceURI)]
                if (schemaResourcePath != null)
                    LSInputImpl(namespaceURI, schemaResourcePath)
                else
                    null
            }
            // This JDK-specific property raises the limit on maxOccurs values that the schema
            // compiler will accept.
            setProperty("http://www.oracle.com/xml/jaxp/properties/maxOccurLimit", 100000)
        }.newSchema(
            XSDSchemas.namespaceToSchemaResource.entries.map { (pkg, res) ->
                sourceOfString(pkg.toString(), res)
            }.toTypedArray()
        ).newValidator()
    }

    // Then validate the manifest against the XSDs.
    try {
        logSlowOp("Validating manifest XML") {
            validator.validate(sourceOfString("manifest", manifest))
        }
    } catch (e: SAXParseException) {
        // SAX line numbers start at 1.
        val line = splitToLineList(manifest).getOrNull(e.lineNumber - 1) ?: ""
        throw UserError(
            "Windows AppX manifest failed validation: ${e.localizedMessage}:\n" +
                    "Line ${e.lineNumber}, column ${e.columnNumber}: $line"
        )
    }
    return manifest
}

private fun sourceOfString(name: String, string: String): StreamSource {
    val reader = StringReader(string)
    reader.mark(8)
    // Each source reports the given name as its public id: a namespace for schemas, or "manifest".
    return object : StreamSource(reader) {
        override fun getPublicId() = name
    }
}
