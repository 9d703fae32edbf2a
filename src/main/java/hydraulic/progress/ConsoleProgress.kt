package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Prints progress on the terminal (stderr). On an interactive terminal an operation's line is rewritten in place as
 * its percentage changes; otherwise a line is printed when an operation starts and when it completes.
 */
object ConsoleProgress : Progress.Consumer {
    private val interactive = System.console() != null
    private var lastMessage: String? = null
    private var lastLine: String? = null
    private var lineOpen = false

    @Synchronized
    override fun accept(report: ProgressReport) {
        val message = report.message ?: return
        val line = if (report.expected > 0) "$message: ${report.completed * 100 / report.expected}%" else message
        if (line == lastLine) return
        val sameOperation = message == lastMessage
        val done = report.expected >= 0 && report.completed >= report.expected
        if (interactive) {
            System.err.print(if (sameOperation && lineOpen) "\r$line\u001b[K" else (if (lineOpen) "\n" else "") + line)
            lineOpen = !done
            if (done) System.err.println()
        } else if (!sameOperation || done) {
            System.err.println(line)
        }
        lastMessage = message
        lastLine = line
    }
}
