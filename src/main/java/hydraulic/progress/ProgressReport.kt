package hydraulic.progress

import hydraulic.types.progress.Progress

/** How far an operation has got. An [expected] of -1 means the amount of work isn't known. */
data class ProgressReport(
    val message: String?,
    val expected: Long = -1,
    val completed: Long = 0,
    val units: Progress.Units = Progress.Units.COUNT
) {
    constructor(message: String, expected: Int) : this(message, expected.toLong())

    fun immutableReport(): ProgressReport = this

    fun withMessage(m: String?): ProgressReport = copy(message = m)
}

object IgnoreProgress : Progress.Consumer {
    override fun accept(report: ProgressReport) {}
}
