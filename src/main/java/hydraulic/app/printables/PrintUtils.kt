/*
 * Sends user-facing messages to the console. Info goes to standard output through a lazily created
 * Mordant terminal, which renders markdown-typed text. Warnings and errors go to standard error,
 * styled yellow or red, and each is also logged at debug level. A concurrent set remembers which
 * warnings were already shown.
 */
@file:OptIn(ExperimentalTerminalApi::class)

package hydraulic.app.printables

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.rendering.TextColors.yellow
import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/** User-facing console output. */
object PrintUtils {
    val terminal by lazy { Terminal() }
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun printInfo(msg: String) = terminal.println(msg)

    fun printInfo(msg: MimeTypedString) {
        if (msg.mimeType == "text/markdown") terminal.println(Markdown(msg.content)) else printInfo(msg.content)
    }

    fun printWarning(msg: String) {
        Logger.debug { "Warning: $msg" }
        System.err.println(terminal.render(yellow("Warning: ") + msg))
    }

    fun printError(msg: String, e: Throwable? = null) {
        Logger.debug { "$msg: ${e?.stackTraceToString()}" }
        // The exception's message, if any, follows a colon; the full stack trace goes only to the
        // debug log.
        System.err.println(terminal.render(red(msg + (e?.message?.let { ": $it" } ?: ""))))
    }

    /** Prints each distinct warning only once per run. Thread safe. */
    fun warnOnce(msg: String) {
        if (warned.add(msg)) printWarning(msg)
    }
}

fun printWarning(msg: String) = PrintUtils.printWarning(msg)
