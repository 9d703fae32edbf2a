package hydraulic.progress

import hydraulic.types.progress.Progress
import java.util.concurrent.atomic.AtomicLong

/** Counts completed steps of [base], from any thread, and reports each one to [tracker]. Closing it reports completion. */
class ProgressEmitter(private val base: ProgressReport, private val tracker: Progress.Consumer) : AutoCloseable {
    private val completed = AtomicLong(base.completed)

    init {
        tracker.accept(base)
    }

    fun increment() {
        tracker.accept(base.copy(completed = completed.incrementAndGet()))
    }

    override fun close() {
        tracker.accept(base.copy(completed = maxOf(base.expected, completed.get())))
    }
}
