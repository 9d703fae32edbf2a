/*
 * Renders a Typesafe Config object as an Apple property list XML document. The XML prolog, DOCTYPE
 * and plist element are written first, then renderValue walks the value tree recursively, calling
 * renderObject to write each dictionary's keys. Each level of nesting adds indentation spaces. The
 * annotation sets the JVM class name for these top-level functions.
 */
@file:JvmName("ConfigAsPList")

package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

fun ConfigObject.asApplePList(indentation: Int): String {
    val contents = this
    val lineSeparator = "\n"
    return buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>$lineSeparator")
        append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"https://www.apple.com/DTDs/PropertyList-1.0.dtd\">$lineSeparator")
        append("<plist version=\"1.0\">$lineSeparator")

        // The root starts one indentation step in, so a root object's dict tag sits at that step
        // and its keys sit two steps in.
        renderValue(contents, indentation, indentation)
        append("</plist>")
        appendLine()
    }
}

private fun StringBuilder.indent(n: Int): StringBuilder = append(" ".repeat(n))

// Escapes the characters that would otherwise break the surrounding XML element.
private fun String.escapeXml(): String = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Each call writes its own leading indent, so callers must not indent first; containers indent
 * again only for their closing tag.
 */
private fun StringBuilder.renderValue(value: ConfigValue, currentIndent: Int, indentation: Int) {
    indent(currentIndent)

    when (value.valueType()) {
        ConfigValueType.STRING -> {
            val string = value.unwrapped() as String
            // A string prefixed with data: becomes a data element holding the rest unescaped, so
            // data:AAAA gives <data>AAAA</data>; every other string is XML-escaped.
            if (string.startsWith("data:")) {
                append("<data>" + string.removePrefix("data:") + "</data>")
                appendLine()
            } else {
                append("<string>${string.escapeXml()}</string>")
                appendLine()
            }
        }
        ConfigValueType.BOOLEAN -> {
            append(if (value.unwrapped() as Boolean) "<true/>" else "<false/>")
            appendLine()
        }
        ConfigValueType.NUMBER -> {
            val unwrapped = value.unwrapped()
            // Whole numbers that unwrap as Int or Long become integer elements; anything else,
            // such as the Double 1.5, becomes a real element.
            if (unwrapped is Int || unwrapped is Long) {
                append("<integer>$unwrapped</integer>")
                appendLine()
            } else {
                append("<real>$unwrapped</real>")
                appendLine()
            }
        }
        ConfigValueType.LIST -> {
            append("<array>")
            appendLine()
            val newIndent = currentIndent + indentation
            // A LIST-typed value is read as a List of ConfigValue, so each element is rendered one
            // step deeper.
            @Suppress("UNCHECKED_CAST") val list = value as List<ConfigValue>
            list.forEach { renderValue(it, newIndent, indentation) }
            indent(currentIndent)
            append("</array>")
            appendLine()
        }
        ConfigValueType.OBJECT -> {
            append("<dict>")
            appendLine()
            renderObject(value as ConfigObject, currentIndent + indentation, indentation)
            indent(currentIndent)
            append("</dict>")
            appendLine()
        }
        else -> throw IllegalStateException("Cannot map config type ${value.valueType()}")
    }
}

private fun StringBuilder.renderObject(config: ConfigObject, currentIndent: Int, indentation: Int) {
    // Keys are sorted so the output order does not depend on map order. Null entries are dropped
    // together with their key, because renderValue has no NULL case and would throw.
    config.entries.sortedBy { it.key }.forEach { (key, child) ->
        if (child.valueType() != ConfigValueType.NULL) {
            indent(currentIndent)
            append("<key>${key.escapeXml()}</key>")
            appendLine()
            // The value is written at the same indent as its key, not one step deeper.
            renderValue(child, currentIndent, indentation)
        }
    }
}
