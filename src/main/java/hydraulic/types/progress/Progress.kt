package hydraulic.types.progress

import hydraulic.progress.ProgressReport

/** Namespace for the progress-tracking types. */
interface Progress {
    /** Receives progress reports, possibly from several threads at once. */
    fun interface Consumer {
        fun accept(report: ProgressReport)
    }

    /** Something that reports its progress to a [Consumer]. */
    interface Trackable {
        val progressTracker: Consumer
    }

    enum class Units { COUNT, BYTES }
}
