package dev.hydraulic.types.mimetyped

/** Text tagged with its MIME type, so printers can render it (e.g. markdown on a terminal). */
class MimeTypedString(val mimeType: String, val content: String) {
    override fun toString() = content

    companion object {
        fun markdown(s: String) = MimeTypedString("text/markdown", s)
    }
}
