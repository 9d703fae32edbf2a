package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/** Runs [block], reporting [message] as work of unknown size that starts and then ends. */
fun <T> indeterminate(tracker: Progress.Consumer, message: String, block: () -> T): T {
    tracker.accept(ProgressReport(message))
    try {
        return block()
    } finally {
        // The closing report of 1 of 1 is sent even when block throws, so the work never stays
        // open.
        tracker.accept(ProgressReport(message, 1, 1))
    }
}

@JvmName("indeterminateExt")
fun <T> Progress.Consumer.indeterminate(message: String, block: () -> T): T = indeterminate(this, message, block)

/** Reports how many of the items have been handed out while iterating. */
fun <T> Iterable<T>.withProgress(tracker: Progress.Consumer, base: ProgressReport): Iterable<T> = Iterable {
    // The source is walked once to count it and again to iterate, so it must be iterable more than
    // once. Each call of iterator() starts a fresh count at 0.
    val expected = count().toLong()
    tracker.accept(base.copy(expected = expected, completed = 0))
    var done = 0L
    // An item is reported as it is handed out, before the caller works on it. So completed reaches
    // expected when the last item is taken, not when it is finished.
    iterator().asSequence().onEach { tracker.accept(base.copy(expected = expected, completed = ++done)) }.iterator()
}

/** Reports the number of bytes read from [input] as the completed amount of [base]. */
fun withProgress(input: InputStream, tracker: Progress.Consumer, base: ProgressReport): InputStream =
    object : FilterInputStream(input) {
        // Counting starts from base.completed, so a stream resumed part way reports the total so
        // far.
        private var count = base.completed

        private fun counted(n: Int): Int {
            // End of stream (-1) and empty reads (0) send no report.
            if (n > 0) tracker.accept(base.copy(completed = (count + n).also { count = it }))
            return n
        }

        override fun read(): Int = super.read().also { if (it >= 0) counted(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len))
        override fun skip(n: Long): Long = super.skip(n).also { counted(it.toInt()) }
    }

fun inputStreamWithProgress(path: Path, tracker: Progress.Consumer, message: String): InputStream =
    Files.size(path).let { size -> withProgress(Files.newInputStream(path), tracker, ProgressReport(message, size, 0, Progress.Units.BYTES)) }

/** Runs [block] on the items in parallel, in the current fork/join pool, counting the items done. */
fun <T> parallelForEachWithProgress(items: Collection<T>, tracker: Progress.Consumer, message: String, block: (T) -> Unit) {
    ProgressEmitter(ProgressReport(message, items.size), tracker).use { emitter ->
        items.parallelStream().forEach {
            block(it)
            // The count rises only after block returns, so an item whose block throws is never
            // counted. The exception ends forEach, and use still closes the emitter.
            emitter.increment()
        }
    }
}
