package hydraulic.conveyor.win

import java.net.URI

/** The AppX manifest schemas (stand-ins, see the top of each file) by target namespace, as text. */
object XSDSchemas {
    val namespaceToSchemaResource: Map<URI, String> by lazy {
        listOf("foundation", "uap", "uap3", "uap7", "uap8", "desktop", "rescap").associate { name ->
            val text = XSDSchemas::class.java.getResource("schemas/$name.xsd")!!.readText()
            URI(Regex("""targetNamespace="([^"]+)"""").find(text)!!.groupValues[1]) to text
        }
    }
}
